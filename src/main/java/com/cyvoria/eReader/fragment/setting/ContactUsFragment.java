/*
 * Builds a contact form with purpose, mail, phone and content fields and a horizontal grid of
 * subject buttons. Tapping a subject writes it as a bracketed prefix into the purpose field,
 * replaces any earlier prefix, and moves the cursor to the end. SubjectListAdapter holds the
 * subject texts and remembers which row was last tapped so that row is highlighted. The adapter
 * can also wrap the subjects in optional header and footer views, which add to the item count and
 * take the first or last position.
 */
package com.cyvoria.eReader.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactUsFragment extends BaseDialogFragment implements View.OnClickListener {

	private EditText mPurpose;
	private EditText mMail;
	private EditText mPhone;
	private EditText mContent;
	private RecyclerView mSubjectListRv;

	private LinearLayout mRootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the XML root's layout_* attributes are not applied.
		mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_contact_us, null);

		mPurpose = (EditText) mRootView.findViewById(R.id.et_purpose);
		mMail = (EditText) mRootView.findViewById(R.id.et_mail);
		mPhone = (EditText) mRootView.findViewById(R.id.et_phone);
		mContent = (EditText) mRootView.findViewById(R.id.et_content);

		TextView titleText = (TextView) mRootView.findViewById(R.id.fragment_header_title);
		Button back = (Button) mRootView.findViewById(R.id.btGoBack);
		back.setOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());
		titleText.setText("聯絡我們");

		// With horizontal orientation the span count is the number of rows: one row on a pad, two
		// rows on a phone, scrolling sideways.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), SystemManager.getInstance().isPad()?1:2);
		gridLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
		mSubjectListRv = (RecyclerView) mRootView.findViewById(R.id.rv_subject_list);
		mSubjectListRv.setLayoutManager(gridLayoutManager);

		String[] subjects = new String[]{"發現錯誤", "流程不順", "功能失效", "操作問題", "建議意見"};
		// The adapter gets its own mutable copy, while the click lambda still indexes the original
		// array by position.
		List<String> list = new ArrayList<>(Arrays.asList(subjects));

		SubjectListAdapter adapter = new SubjectListAdapter(list, position -> {
			// replace the bracketed subject prefix, keeping the rest of the text
			String s = "［" + subjects[position] + "］";
			String current = mPurpose.getText().toString();
			// Example: for "［功能失效］Hello", prefixEnd is 5 and substring(6) keeps "Hello", so
			// picking the last subject gives "［建議意見］Hello". With no prefix, prefixEnd is -1 and
			// the whole text is kept; text that starts with "［" but has no "］" also gives -1.
			int prefixEnd = current.startsWith("［") ? current.indexOf("］") : -1;
			s += current.substring(prefixEnd + 1);

			mPurpose.setText(s);
			// Puts the cursor after the text so typing continues at the end.
			mPurpose.setSelection(s.length());

			mPurpose.setFocusable(true);
			mPurpose.setFocusableInTouchMode(true);
			mPurpose.requestFocus();

		});
		mSubjectListRv.setAdapter(adapter);

		return mRootView;
	}

	@Override
	public void onClick(View v) {

	}

	private static class SubjectListAdapter extends RecyclerView.Adapter<SubjectListAdapter.ViewHolder> {
		private static final int TYPE_HEADER = 0;
		private static final int TYPE_FOOTER = 1;
		private static final int TYPE_NORMAL = 2;

		private View mHeaderView;
		private View mFooterView;
		private int selectedPos = RecyclerView.NO_POSITION;

		private List<String> mSubjectList;
		private boolean isFooterExist = false;

		private final OnItemClickListener mOnItemClickListener;

		public SubjectListAdapter(List<String> subjectList, OnItemClickListener onItemClickListener) {
			mSubjectList = subjectList;
			// A null list is replaced by an empty one, so getItemCount and binding never
			// dereference null.
			if (mSubjectList == null) mSubjectList = new ArrayList<>();
			mOnItemClickListener = onItemClickListener;
		}

		@Override
		public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// Header and footer views are returned as they are; their view types only occur when
			// those views are set.
			if (mHeaderView != null && viewType == TYPE_HEADER) {
				return new ViewHolder(mHeaderView);
			}
			if (mFooterView != null && viewType == TYPE_FOOTER) {
				return new ViewHolder(mFooterView);
			}

			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_contact_us_subject_list, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
			int viewType = getItemViewType(position);
			if (viewType == TYPE_NORMAL) {
				// Marks only the row at selectedPos as selected, so its drawable state can show
				// the highlight.
				holder.itemView.setSelected(selectedPos == position);
				holder.mSubjectButton.setText(mSubjectList.get(position));
				// Stores the position on the row so the holder's click handler can report it.
				holder.itemView.setTag(position);
			}
		}

		public View getHeaderView() {
			return mHeaderView;
		}

		public void setHeaderView(View headerView) {
			mHeaderView = headerView;
			// The header always occupies position 0.
			notifyItemInserted(0);
		}

		public View getFooterView() {
			return mFooterView;
		}

		public void setFooterView(View footerView) {
			mFooterView = footerView;
			// getItemCount already counts the new footer here, so its last index is the footer's
			// position.
			notifyItemInserted(getItemCount()-1);
			isFooterExist = true;
		}

		public void removeFooterView(){
			// The flag makes a second removal call do nothing.
			if(isFooterExist) {
				notifyItemRemoved(getItemCount() - 1);
				isFooterExist = false;
			}
		}

		@Override
		public int getItemViewType(int position) {
			// With neither header nor footer every position is a subject row, which skips the
			// checks below.
			if (mHeaderView == null && mFooterView == null) {
				return TYPE_NORMAL;
			}
			if (mHeaderView != null && position == 0) {
				return TYPE_HEADER;
			}
			if (mFooterView != null && position == getItemCount() - 1) {
				return TYPE_FOOTER;
			}

			return TYPE_NORMAL;
		}

		@Override
		public int getItemCount() {
			// One extra item is added for each header or footer present; for example, five
			// subjects with both views give 7.
			if (mHeaderView == null && mFooterView == null) {
				return mSubjectList.size();
			} else if (mHeaderView == null) {
				return mSubjectList.size() + 1;
			} else if (mFooterView == null) {
				return mSubjectList.size() + 1;
			} else {
				return mSubjectList.size() + 2;
			}
		}

		public interface OnItemClickListener {
			void onItemClick(int position);
		}

		public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			private Button mSubjectButton;

			public ViewHolder(View itemView) {
				super(itemView);
				// Header and footer views have no subject button, so mSubjectButton stays null for
				// them.
				if (itemView == mHeaderView) return;
				if (itemView == mFooterView) return;
				mSubjectButton = (Button) itemView.findViewById(R.id.btn_subject);
				mSubjectButton.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// Reads the position that onBindViewHolder stored as the tag.
				int position = (int) itemView.getTag();
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(position);
					// The listener runs first; then the old and new selected rows are refreshed so
					// that only the tapped row is highlighted.
					notifyItemChanged(selectedPos);
					selectedPos = getLayoutPosition();
					notifyItemChanged(selectedPos);
				}
			}
		}
	}
}
