/*
 * A dialog fragment that lets a signed-in user type a coupon serial, sends it through
 * SyncDataLogic.couponTicket and shows the server's answer. onCreateView inflates the layout,
 * attaches listeners and registers a broadcast receiver for GET_COUPON_TICKET, and onDestroyView
 * undoes both. A confirm click calls clickInputCoupon, which shows the exchanging state. The
 * receiver then maps START, SUCCEED, ERROR or TIMEOUT to a RETURN_CODE and a CouponMode, and
 * switchMode fills the code and message texts through formatErrorMessage. The flags isExchanging,
 * isSuccess and isUpdateNeeded are shared by the click handler, the receiver and onDestroy, which
 * reports the last two on the event bus.
 */
package com.cyvoria.eReader.fragment.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.fragment.CouponMode;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.server.data.CouponTicket;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.ActionEvent.CouponExchangeFinishEvent;
import com.cyvoria.eReader.util.events.BusProvider;

public class CouponFragmentV5 extends BaseDialogFragment implements View.OnClickListener {
	private static final String TAG = CouponFragmentV5.class.getSimpleName();
	private MyFocusChangeListener myFocusChangeListener;
	private MyTextWatcher myTextWatcher;
	private LinearLayout rootLayout;
	private LinearLayout btnBack;
	private Button btnConfirm;
	private EditText edInput;
	private TextView mHeaderTitle, txLabel, txCode, txMessage;
	private ProgressBar pgWaiting;
	/**
	 * Read by onClick to decide what confirm does. It starts as SEND_API and becomes LEAVE_PAGE
	 * only in the SUCCEED branch, so after a successful exchange confirm closes the page instead
	 * of sending again.
	 */
	enum CONFIRM_BUTTON_MODE {
		SEND_API,// 送出序號
		LEAVE_PAGE,// 頁面離開
	}
	private CONFIRM_BUTTON_MODE button_mode = CONFIRM_BUTTON_MODE.SEND_API;
	/**
	 * Set true by switchMode in MODE_EXCHANGING and cleared by the receiver on SUCCEED, ERROR and
	 * TIMEOUT. While it is true the back button does nothing, so the user stays until a result
	 * arrives.
	 */
	boolean isExchanging = false;
	boolean isSuccess = false;
	/**
	 * Set only on success. Together with isSuccess it decides whether onDestroy shows the long
	 * toast about the new package.
	 */
	boolean isUpdateNeeded = false;
	private final int TYPE_INPUT = 0;
	private final int TYPE_EXCHANGE = 1;
	/**
	 * Chooses the CouponMode the receiver uses on ERROR: TYPE_INPUT leads to MODE_EXCHANGE_RETRY,
	 * and TYPE_EXCHANGE leads to MODE_EXCHANGE_FAIL plus a package resync.
	 */
	private int couponType = TYPE_INPUT;
	/**
	 * formatErrorMessage writes these two fields and switchMode reads them right afterwards. The
	 * ERROR branch of the receiver declares locals with the same names, which shadow these fields.
	 */
	private String errorCode = "";
	private String errorMessage = "";
	/**
	 * The ERROR branch builds constants with valueOf("CODE_" + number) for 404 and 201–210, so
	 * those constants must keep exactly the CODE_<number> naming or the lookup throws.
	 */
	enum RETURN_CODE {
		CODE_201, CODE_202, CODE_203, CODE_204, CODE_205, CODE_206, CODE_207, CODE_208, CODE_209, CODE_210,
		CODE_100,// 交換中
		CODE_200,
		CODE_500,
		CODE_404;
	}

	public interface CouponExchangeListener {
		void onExChangeSuccess();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The layout is inflated with no parent, so the inner layout's size is set to match_parent
		// explicitly on the next lines.
		rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_coupon_v5, null);
		myTextWatcher = new MyTextWatcher();
		myFocusChangeListener = new MyFocusChangeListener();
		LinearLayout mainLayout = (LinearLayout) rootLayout.findViewById(R.id.layout);
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// getViews must run before setListener, because setListener skips any view reference that
		// is still null. registerReceiver is paired with unRegisterReceiver in onDestroyView.
		getViews();
		setListener(true);
		registerReceiver();
		// Returning true consumes every touch that reaches the root layout, so taps on empty areas
		// of this page go no further.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //拦截
                return true;
            }
        });
		return rootLayout;
	}

	private void getViews() {
		mHeaderTitle = (TextView) rootLayout.findViewById(R.id.fragment_header_title);
		btnBack = (LinearLayout) rootLayout.findViewById(R.id.btGoBack);
		edInput = (EditText) rootLayout.findViewById(R.id.edInput);
		btnConfirm = (Button) rootLayout.findViewById(R.id.btn_confirm);
		txLabel = (TextView) rootLayout.findViewById(R.id.tx_input_hint);
		txCode = (TextView) rootLayout.findViewById(R.id.tx_exchange_code);
		txMessage = (TextView) rootLayout.findViewById(R.id.tx_exchange_msg);
		pgWaiting = (ProgressBar) rootLayout.findViewById(R.id.pg_coupon_sending);
		mHeaderTitle.setText("序號兌換");
		btnConfirm.setEnabled(false);
		// On pads the back button is hidden but keeps its space, except on the one device model
		// that SystemManager singles out.
		if(SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) btnBack.setVisibility(View.INVISIBLE);
	}

	/**
	 * Passing true attaches this fragment as click listener and attaches the watcher and focus
	 * listener; passing false detaches them. The watcher is kept in a field because
	 * removeTextChangedListener needs the same instance that was added.
	 */
	private void setListener(boolean b) {
		Button btnConfirm = this.btnConfirm;
		if (btnConfirm != null) {
			btnConfirm.setOnClickListener(b ? this : null);
		}
		LinearLayout btnBack = this.btnBack;
		if (btnBack != null) {
			btnBack.setOnClickListener(b ? this : null);
		}
		EditText edInput = this.edInput;
		if (edInput != null) {
			edInput.setOnFocusChangeListener(b ? myFocusChangeListener : null);
			if (b) {
				edInput.addTextChangedListener(myTextWatcher);
			} else {
				edInput.removeTextChangedListener(myTextWatcher);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onClick(View view) {
		FragmentActivity mActivity = this.getActivity();
		// Back is ignored during an exchange, so the fragment cannot be popped while the receiver
		// is still waiting for a result.
		if (view.getId() == R.id.btGoBack) {
			if (isExchanging) {
				return;
			}
			this.getActivity().getSupportFragmentManager().popBackStack();
		} else if (view.getId() == R.id.btn_confirm) {
			// After a success, confirm leaves the page: pads finish the whole activity, and phones
			// pop the fragment back stack.
			if(button_mode == CONFIRM_BUTTON_MODE.LEAVE_PAGE) {
				if(SystemManager.getInstance().isPad()) {
					getActivity().finish();
				} else {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			} else {
				if(!SystemManager.checkNetWorkState(getActivity())) return;
				if (PersonalLogic.getInstance().isLogin()) {
					// All spaces are removed before the check, for example "AB 12 CD" becomes
					// "AB12CD", so input made only of spaces counts as empty.
					String inputCode = this.edInput.getText().toString().replaceAll(" ", "");
					if (inputCode != null && !inputCode.equals("")) {
						hideKeyboard();
						clickInputCoupon(inputCode);
					} else {
						if(mActivity instanceof MainActivityV5) {
							((MainActivityV5) mActivity).showToast("未輸入序號");
						} else if(mActivity instanceof DialogActivity) {
							((DialogActivity) mActivity).showToast("未輸入序號");
						}
					}
				} else {
					// A user who is not signed in is sent to the web login, and this page closes
					// the same way as in LEAVE_PAGE.
					Intent intent = new Intent();
					intent.setClass(this.getActivity(), WebLoginActivity.class);
					startActivity(intent);
					if(SystemManager.getInstance().isPad()) {
						getActivity().finish();
					} else {
						getActivity().getSupportFragmentManager().popBackStack();
					}
				}
			}
		}
	}

	/**
	 * Shows the CODE_100 exchanging texts and the spinner before sending the request. The result
	 * comes back asynchronously through rGetCouponTicket, which relies on couponType set here.
	 */
	private void clickInputCoupon(String source) {
		switchMode(CouponMode.MODE_EXCHANGING.toString(), RETURN_CODE.CODE_100);
		couponType = TYPE_INPUT;
		pgWaiting.setVisibility(View.VISIBLE);
		SyncDataLogic.getInstance().couponTicket(2, source);
	}

	/**
	 * modeName must be the exact name of a CouponMode constant, otherwise valueOf throws.
	 * formatErrorMessage runs first so that every case below reads the updated errorCode and
	 * errorMessage. On success the code is red and the message dark; on failures the colours are
	 * reversed and the input text turns red.
	 */
	private void switchMode(String modeName, RETURN_CODE returnCode) {
		FragmentActivity mActivity = this.getActivity();
		CouponMode couponMode = CouponMode.valueOf(modeName);
		formatErrorMessage(returnCode);
		switch (couponMode) {
		case MODE_EXCHANGE_FINISH:// 兌換成功
			txCode.setVisibility(View.VISIBLE);
			txCode.setText(errorCode);
			txCode.setTextColor(Color.parseColor("#CC0000"));
			txMessage.setVisibility(View.VISIBLE);
			txMessage.setText(errorMessage);
			txMessage.setTextColor(Color.parseColor("#333333"));
			if(mActivity instanceof MainActivityV5) {
				((MainActivityV5) mActivity).showToast(errorMessage);
			} else if(mActivity instanceof DialogActivity) {
				((DialogActivity) mActivity).showToast(errorMessage);
			}
			edInput.setTextColor(Color.parseColor("#333333"));
			break;
		case MODE_EXCHANGE_NET_ERROR:// 網路錯誤
		case MODE_EXCHANGE_FAIL:
		case MODE_EXCHANGE_RETRY:
			txMessage.setVisibility(View.VISIBLE);
			txMessage.setText(errorMessage);
			txMessage.setTextColor(Color.parseColor("#CC0000"));
			txCode.setVisibility(View.VISIBLE);
			txCode.setText(errorCode);
			txCode.setTextColor(Color.parseColor("#333333"));
			if(mActivity instanceof MainActivityV5) {
				((MainActivityV5) mActivity).showToast(errorMessage);
			} else if(mActivity instanceof DialogActivity) {
				((DialogActivity) mActivity).showToast(errorMessage);
			}
			edInput.setTextColor(Color.parseColor("#CC0000"));
			break;
		case MODE_EXCHANGING:// 兌換中
			isExchanging = true;
			if(SystemManager.getInstance().isPad()) {
				// The pad dialog cannot be dismissed during an exchange. Each terminal branch of
				// the receiver (SUCCEED, ERROR, TIMEOUT) calls setCancelable(true) again.
				setCancelable(false);
			}
			txMessage.setVisibility(View.INVISIBLE);
			txMessage.setText("");
			txCode.setVisibility(View.VISIBLE);
			txCode.setText(errorCode);
			txCode.setTextColor(Color.parseColor("#333333"));
			if(mActivity instanceof MainActivityV5) {
				((MainActivityV5) mActivity).showToast(errorMessage);
			} else if(mActivity instanceof DialogActivity) {
				((DialogActivity) mActivity).showToast(errorMessage);
			}
			edInput.setTextColor(Color.parseColor("#333333"));
			break;
		}
	}

	/**
	 * couponSuccess and couponFail both forward to switchMode, with the arguments in the reverse
	 * order.
	 */
	private void couponSuccess(RETURN_CODE returnCode, String message) {
		switchMode(message, returnCode);
	}

	private void couponFail(RETURN_CODE returnCode, String message) {
		switchMode(message, returnCode);
	}
	
	/**
	 * Any edit hides the previous result and the spinner. Confirm is enabled only when the text
	 * without spaces is non-empty, so typing "  " leaves it disabled.
	 */
	class MyTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			pgWaiting.setVisibility(View.INVISIBLE);
			txCode.setVisibility(View.INVISIBLE);
			txCode.setTextColor(Color.parseColor("#B01D00"));
			txMessage.setVisibility(View.INVISIBLE);
			txMessage.setTextColor(Color.parseColor("#333333"));
			edInput.setTextColor(Color.parseColor("#333333"));
			String temp = s.toString().replace(" ", "");
			if (temp != null && temp.length() > 0) {
				btnConfirm.setEnabled(true);
			} else {
				btnConfirm.setEnabled(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}


	/**
	 * When the input gains focus while a result is still shown, the input is cleared for a new
	 * serial. That setText("") also fires MyTextWatcher, which disables confirm again.
	 */
	class MyFocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus) {
				if (txCode.getVisibility() == View.VISIBLE || txMessage.getVisibility() == View.VISIBLE) {
					edInput.setText("");
					edInput.setTextColor(Color.parseColor("#333333"));
					txCode.setVisibility(View.INVISIBLE);
					txCode.setTextColor(Color.parseColor("#B01D00"));
					txMessage.setVisibility(View.INVISIBLE);
					txMessage.setTextColor(Color.parseColor("#333333"));
				}
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// Listeners are detached and the receiver unregistered before super, so late broadcasts no
		// longer reach views that are being torn down.
		setListener(false);
		unRegisterReceiver();
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		// The event is posted on every destroy, including when no exchange was tried, in which
		// case both flags are false.
		BusProvider.getInstance().post(new CouponExchangeFinishEvent(isSuccess, isUpdateNeeded));
		if(isSuccess && isUpdateNeeded) {
			Toast.makeText(getActivity(), getString(R.string.counpon_new_pkg_wait_message), Toast.LENGTH_LONG).show();
		}
		super.onDestroy();
	}

	private void registerReceiver() {
        // The filter's action is the name of RequestType.GET_COUPON_TICKET, and the registration
        // goes through CommunicationsManager rather than the Context.
        IntentFilter filter = new IntentFilter(RequestType.GET_COUPON_TICKET.toString());
        CommunicationsManager.getInstance().registerReceiver(rGetCouponTicket, filter);
    }

    private void unRegisterReceiver() {
        CommunicationsManager.getInstance().unRegisterReceiver(rGetCouponTicket);
    }

    private BroadcastReceiver rGetCouponTicket = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The request state arrives as a serializable RequestEvent.GetCouponTicket under the
            // "event" extra.
            RequestEvent.GetCouponTicket event = (RequestEvent.GetCouponTicket) intent.getExtras().getSerializable("event");

            String CurrentUser = SystemManager.getInstance().getCurrentUser();

            pgWaiting.setVisibility(View.INVISIBLE);
        	// Every broadcast moves focus from the input to the label. The user's next tap into
        	// the input then counts as a focus gain, which lets MyFocusChangeListener wipe the
        	// shown result.
        	edInput.clearFocus();
        	txLabel.setFocusable(true);
        	txLabel.requestFocusFromTouch();
        	
            switch (event) {
            case START:
                LogUtil.v(TAG, "GET_COUPON_TICKET START");
                break;

            case SUCCEED:
                LogUtil.v(TAG, "GET_COUPON_TICKET SUCCEED");
                CouponTicket coupon = (CouponTicket) intent.getExtras().getParcelable("data");
                coupon.getResultMessage();
                String pkgId = coupon.getPkg_id();
                // The new package id is stored for the current user only when it is non-null and
                // non-empty.
                if(pkgId != null && pkgId.length() > 0) {
                    UserPreferencesManager.getInstance().setCouponNewPackage(CurrentUser, pkgId);
                }
                isSuccess = true;
				isExchanging = false;
				isUpdateNeeded = true;
				// On pads the hosting activity's result is set to RESULT_OK here; the ERROR and
				// TIMEOUT branches set RESULT_CANCELED.
				if(SystemManager.getInstance().isPad()) {
					setCancelable(true);
		        	getActivity().setResult(Activity.RESULT_OK);
		        }
				switch (couponType) {
				case TYPE_INPUT:
					couponSuccess(RETURN_CODE.CODE_200, CouponMode.MODE_EXCHANGE_FINISH.toString());
					break;
				case TYPE_EXCHANGE:
					couponSuccess(RETURN_CODE.CODE_200, CouponMode.MODE_EXCHANGE_FINISH.toString());
					break;
				}
				// From now on, confirm leaves the page, and its label changes to match.
				button_mode = CONFIRM_BUTTON_MODE.LEAVE_PAGE;
				btnConfirm.setText(getString(R.string.coupon_exchange_success_btn));
                break;

            case END:
                LogUtil.v(TAG, "GET_COUPON_TICKET END");
                break;

            case ERROR:
                String response = intent.getExtras().getString("message");

                // Both defaults are "0", so a response without a comma keeps CODE_500. For
                // "203,text" the code part is "203", which lies in 201–210 and gives CODE_203.
                // "404,text" gives CODE_404, and "999,text" stays CODE_500.
                String errorCode = "0";
                String errorMessage = "0";
				RETURN_CODE coupon_status = RETURN_CODE.CODE_500;
				isSuccess = false;
				isExchanging = false;
				if(SystemManager.getInstance().isPad()) {
					setCancelable(true);
		        	getActivity().setResult(Activity.RESULT_CANCELED);
		        }
                if (response.indexOf(",") != -1) {
                    errorCode = response.split(",")[0];
                    errorMessage = response.split(",")[1];
                }

                if(errorCode.length() > 0 && !errorCode.equalsIgnoreCase("0")) {
                	if(Integer.parseInt(errorCode) == 404 || (Integer.parseInt(errorCode) >= 201 && Integer.parseInt(errorCode) <= 210)) {
                		coupon_status = RETURN_CODE.valueOf("CODE_"+errorCode);
                	}
                }

                LogUtil.v(TAG, "GET_COUPON_TICKET ERROR message:" + response);
				// Serials typed by the user get the retry display. TYPE_EXCHANGE gets the fail
				// display and also resyncs the current user's package info.
				switch (couponType) {
					case TYPE_INPUT:
						couponFail(coupon_status, CouponMode.MODE_EXCHANGE_RETRY.toString());
						break;
					case TYPE_EXCHANGE:
						couponFail(coupon_status, CouponMode.MODE_EXCHANGE_FAIL.toString());
						SyncDataLogic.getInstance().syncUserPackageInfo(SystemManager.getInstance().getCurrentUser());
						break;
				}
                break;

            case TIMEOUT:
                LogUtil.v(TAG, "GET_COUPON_TICKET TIMEOUT");
                isSuccess = false;
				isExchanging = false;
				if(SystemManager.getInstance().isPad()) {
					setCancelable(true);
		        	getActivity().setResult(Activity.RESULT_CANCELED);
		        }
				// A timeout always shows the CODE_500 texts in net-error mode, whatever the
				// request state was.
				couponFail(RETURN_CODE.CODE_500, CouponMode.MODE_EXCHANGE_NET_ERROR.toString());
                break;
            default:
                LogUtil.v(TAG, "GET_COUPON_TICKET default");
                break;
            }
        }
    };
    
    /**
     * peekDecorView returns null when the window's decor view has not been created yet; in that
     * case there is no window token and the keyboard is left as it is.
     */
    public void hideKeyboard() {
		View v = getActivity().getWindow().peekDecorView();
		if (v != null) {
			InputMethodManager mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
    
    /**
     * Maps each RETURN_CODE to a pair of string resources for the code line and the message line;
     * CODE_100 uses the same string for both. Because the results are stored in fields, the most
     * recent call wins.
     */
    private void formatErrorMessage(RETURN_CODE returnCode) {
		switch (returnCode) {
		case CODE_200: {
			errorCode = getString(R.string.coupon_success_code_200);
			errorMessage = getString(R.string.coupon_success_message_200);
			break;
		}
			
		case CODE_100:
			errorCode = getString(R.string.coupon_is_exchanging);
			errorMessage = getString(R.string.coupon_is_exchanging);
			break;
		case CODE_201:
			errorCode = getString(R.string.coupon_error_code_201);
			errorMessage = getString(R.string.coupon_error_message_201);
			break;
		case CODE_202:
			errorCode = getString(R.string.coupon_error_code_202);
			errorMessage = getString(R.string.coupon_error_message_202);
			break;
		case CODE_203:
			errorCode = getString(R.string.coupon_error_code_203);
			errorMessage = getString(R.string.coupon_error_message_203);
			break;
		case CODE_204:
			errorCode = getString(R.string.coupon_error_code_204);
			errorMessage = getString(R.string.coupon_error_message_204);
			break;
		case CODE_205:
			errorCode = getString(R.string.coupon_error_code_205);
			errorMessage = getString(R.string.coupon_error_message_205);
			break;
		case CODE_206:
			errorCode = getString(R.string.coupon_error_code_206);
			errorMessage = getString(R.string.coupon_error_message_206);
			break;
		case CODE_207:
			errorCode = getString(R.string.coupon_error_code_207);
			errorMessage = getString(R.string.coupon_error_message_207);
			break;
		case CODE_208:
			errorCode = getString(R.string.coupon_error_code_208);
			errorMessage = getString(R.string.coupon_error_message_208);
			break;
		case CODE_209:
			errorCode = getString(R.string.coupon_error_code_209);
			errorMessage = getString(R.string.coupon_error_message_209);
			break;
		case CODE_210:
			errorCode = getString(R.string.coupon_error_code_210);
			errorMessage = getString(R.string.coupon_error_message_210);
			break;
		case CODE_500:
			errorCode = getString(R.string.coupon_error_code_500);
			errorMessage = getString(R.string.coupon_error_message_500);
			break;
		case CODE_404:
			errorCode = getString(R.string.coupon_error_code_404);
			errorMessage = getString(R.string.coupon_error_message_404);
			break;
		}
	}
}
