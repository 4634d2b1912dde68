/*
 * Shows a QR code for a URL given in the arguments, with optional UTM parameters and, when needOTP
 * is set, a one-time password fetched first. Without OTP, onViewCreated appends utmStr to the URL
 * and starts generateQrcode at once. With OTP, it registers session2OtpReceiver with
 * CommunicationsManager and gets a ticket from SyncDataLogic. The URL is built when the END
 * broadcast for that ticket arrives, using the OTP kept from the SUCCEED broadcast. A touch on the
 * outer layout pops the back stack, and the fragment stays on the event bus while it is attached.
 */
package com.cyvoria.eReader.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.google.common.collect.ImmutableMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QrCodeFragment extends BaseFragment {
    private final static String TAG = "QrCodeFragment";

    private View rootView;

    private ConstraintLayout layoutQrCode;
    private ConstraintLayout layoutQrCodeBackground;
    private ImageView imgQrCode;

    private String url = "";
    private String utmStr = "";
    /**
     * Set by the SUCCEED broadcast and read on END. It stays empty if no SUCCEED arrives, and END
     * then encodes url without it.
     */
    private String OTPString = "";
    private boolean needOTP;

    /**
     * The ticket returned by sessionKey2OTP. Broadcasts that carry any other ticket are ignored.
     */
    private long session2OtpTicketId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Register to bus
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        // Unregister bus
        BusProvider.getInstance().unregister(this);
        super.onDetach();
    }

    public static QrCodeFragment newInstance(String url, String utmStr, boolean needOTP) {
        QrCodeFragment fragment = new QrCodeFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("utmStr", utmStr);
        args.putBoolean("needOTP", needOTP);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            url = bundle.getString("url", "");
            utmStr = bundle.getString("utmStr", "");
            needOTP = bundle.getBoolean("needOTP", false);
        }

        // Strips one leading '&', so '&utm_source=a' becomes 'utm_source=a'. Both URL builders add
        // their own separator.
        if (!utmStr.isEmpty()) {
            if (utmStr.startsWith("&")) {
                utmStr = utmStr.substring(1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_qrcode, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imgQrCode = rootView.findViewById(R.id.imgQrCode);
        layoutQrCode = rootView.findViewById(R.id.layoutQrCode);
        layoutQrCodeBackground = rootView.findViewById(R.id.layoutQrCodeBackground);

        // The touch's ACTION_DOWN closes the fragment; the rest of that touch pops nothing more.
        layoutQrCode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                return true;
            }
        });
        // Consumes every touch that lands on it, so such touches stop here instead of reaching the
        // closing listener.
        layoutQrCodeBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The receiver is registered before the request is sent, so the broadcasts for the new
        // ticket are not missed.
        if (needOTP) {
            IntentFilter session2OtpFilter = new IntentFilter(RequestType.SESSION_KEY_2_OTP.toString());
            CommunicationsManager.getInstance().registerReceiver(session2OtpReceiver, session2OtpFilter);
            session2OtpTicketId = SyncDataLogic.getInstance().sessionKey2OTP();
            LogUtil.i(TAG,"session2OtpTicketId : "+ session2OtpTicketId);
        } else {
            // utmStr 接在網址的參數後面
            url += url.contains("?") ? "&" : "?";
            // For example, 'page?id=1' becomes 'page?id=1&' + utmStr and 'page' becomes 'page?' +
            // utmStr. An empty utmStr leaves only the trailing separator.
            url += utmStr;
            new generateQrcode(imgQrCode).execute(url);
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register in onViewCreated, so a closed page keeps no receiver.
        CommunicationsManager.getInstance().unRegisterReceiver(session2OtpReceiver);
        super.onDestroyView();
    }

    private BroadcastReceiver session2OtpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.i(TAG, "onReceive intent : " + intent.toString());
            Bundle bundle = intent.getExtras();
            RequestEvent.SessionKey2OTP event = (RequestEvent.SessionKey2OTP) bundle.getSerializable("event");
            String message = bundle.getString("message");
            long ticket = bundle.getLong("ticket");

            // Only replies to this fragment's own request act.
            if (session2OtpTicketId == ticket) {
                switch (event) {
                    case START:
                        LogUtil.i(TAG, "SESSION_KEY_2_OTP START");
                        break;
                    case SUCCEED:
                        LogUtil.i(TAG, "SESSION_KEY_2_OTP SUCCEED, message: " + message);
                        OTPString = message;
                        break;
                    // The image is drawn only here; START, SUCCEED and ERROR only log or store.
                    // With an OTP, 'page?id=1' gives 'page?id=1&OTP=' + OTP + '&' + utmStr.
                    // Without an OTP, url is encoded exactly as passed in, with no utmStr.
                    case END:
                        LogUtil.i(TAG, "SESSION_KEY_2_OTP END");
                        if (OTPString != null && !OTPString.isEmpty()) {
                            // OTP 與 utmStr 接在網址的參數後面
                            String tempUrl = url.contains("?")
                                    ? url + "&OTP=" + OTPString + "&" + utmStr
                                    : url + "?OTP=" + OTPString + "&" + utmStr;
                            new generateQrcode(imgQrCode).execute(tempUrl);
                        } else {
                            new generateQrcode(imgQrCode).execute(url);
                        }
                        break;
                    case ERROR:
                        LogUtil.i(TAG, "SESSION_KEY_2_OTP ERROR");
                        break;
                    default:
                        LogUtil.i(TAG, "SESSION_KEY_2_OTP default");
                        break;
                }
            }
        }
    };

    /**
     * Encodes a string to a WIDTH x WIDTH QR bitmap off the UI thread, then sets it on the given
     * ImageView on the UI thread.
     */
    private class generateQrcode extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        public static final int WIDTH = 400;

        public generateQrcode(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Bitmap qrcode = null;
            Writer writer = new QRCodeWriter();
            try {
                // Margin 1 keeps a one-module quiet zone. The matrix is WIDTH square, so the loops
                // below visit every cell, with i as x and j as y for both get and setPixel.
                BitMatrix mBitmatrix = writer.encode(url, BarcodeFormat.QR_CODE, WIDTH, WIDTH, ImmutableMap.of(EncodeHintType.MARGIN, 1));
                qrcode = Bitmap.createBitmap(WIDTH, WIDTH, Bitmap.Config.ARGB_8888);
                for (int i = 0; i < WIDTH; i++) {
                    for (int j = 0; j < WIDTH; j++) {
                        qrcode.setPixel(i, j, mBitmatrix.get(i, j) ? Color.BLACK : Color.WHITE);
                    }
                }
            } catch (WriterException e) {
                // qrcode stays null on this path, so onPostExecute sets a null bitmap and the view
                // shows no code.
                e.printStackTrace();
            }
            return qrcode;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
}
