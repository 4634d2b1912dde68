/*
 * Backs a ListView of in-app purchase products. The constructor and resetData copy the given items
 * into the adapter's own list, and getView binds name, subtitle, price and currency code into a
 * recycled row. The row's buy button reports the product's id, iap_item_id and type to the
 * listener, then disables itself for 500 ms so repeat taps in that window are ignored.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.IapProductItem;

import java.util.ArrayList;
import java.util.List;

public class IapProductListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The adapter's own copy of the items. Later changes to the caller's list do not show until
     * resetData is called.
     */
    private List<IapProductItem> mData = new ArrayList<>();
    private IapProductListAdapterListener mListener;

    public interface IapProductListAdapterListener {
        void onItemClick(String id, String iapItemId, String type);
    }

    private class ViewHolder {
        TextView tvName;
        TextView tvSubTitle;
        TextView tvPrice;
        TextView tvCurrencyCode;
        Button btnBuy;
    }

    public IapProductListAdapter(Context context, List<IapProductItem> data, IapProductListAdapterListener listener) {
        this.mContext = context;
        this.mData.addAll(data);
        this.mListener = listener;
    }

    /**
     * Replaces every item, then asks the ListView to redraw all rows.
     */
    public void resetData(List<IapProductItem> data) {
        this.mData.clear();
        this.mData.addAll(data);
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.mData != null ? this.mData.size() : 0;
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when the ListView has none to recycle. Its child views are found
        // once and cached in a ViewHolder stored as the row's tag, which later calls read back.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(this.mContext).inflate(R.layout.item_iap_product, parent, false);
            holder.tvName = (TextView) convertView.findViewById(R.id.iapTextName);
            holder.tvSubTitle = (TextView) convertView.findViewById(R.id.iapTextSubTitle);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.iapTextPrice);
            holder.tvCurrencyCode = (TextView) convertView.findViewById(R.id.iapTextCurrenyCode);
            holder.btnBuy = (Button) convertView.findViewById(R.id.iapBtnBuy);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every text is set on each call, because a recycled row still shows the previous product.
        final IapProductItem data = this.mData.get(i);
        holder.tvName.setText(data.name);
        holder.tvSubTitle.setText(data.subtitle);
        holder.tvPrice.setText(data.price);
        holder.tvCurrencyCode.setText(data.currency_code);
        // A fresh listener replaces the old one, so a recycled button reports this row's product.
        holder.btnBuy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (IapProductListAdapter.this.mListener != null) {
                    IapProductListAdapter.this.mListener.onItemClick(data.id, data.iap_item_id, data.type);
                }

                // The button is disabled right after the callback and re-enabled by a runnable
                // posted 500 ms later on the same view.
                view.setEnabled(false);
                final View finalView = view;
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finalView.setEnabled(true);
                    }
                }, 500);

            }
        });
        return convertView;
    }
}
