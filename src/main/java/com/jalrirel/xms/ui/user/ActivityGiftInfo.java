/*
 * Shows one gift's details and lets the user exchange it. The flow is: onCreate reads the gift id,
 * doGetGiftInfo fetches the gift, and refreshView fills the header views and renders the gift's
 * HTML in the WebView. The exchange button opens a dialog that shows the cached contact details.
 * From that dialog the user either confirms through pickGift or goes to edit their info. A loading
 * spinner is shown before each request and closed through the shared handler's message 1. On a
 * successful load it is instead closed when the WebView finishes rendering.
 */
package com.jalrirel.xms.ui.user;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.model.GiftItem;
import com.jalrirel.xms.model.UserInfoItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.DensityTool;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.view.LoadingView;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class ActivityGiftInfo extends ActivityBase {

    private TextView titleTv;
    private TextView priceTv;
    private TextView remainTv;
    private TextView endDateTv;
    private TextView exchangeTv;
    private ImageView cover;
    private WebView webView;

    /**
     * Set once in onCreate from the launching intent, and reused by the dialog's confirm button
     * when it calls pickGift.
     */
    private String giftId;

    /**
     * Holds the most recently built exchange dialog; each showInfoDialog call replaces it, and the
     * dialog's buttons dismiss it through this field.
     */
    private Dialog dialogMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        giftId = getIntent().getStringExtra("giftId");
        // Checked before setContentView, so a missing id finishes the activity without inflating
        // the layout, wiring listeners or starting a request.
        if (StringUtils.isEmpty(giftId)) {
            showToast("数据出错~");
            finish();
            return;
        }

        setContentView(R.layout.activity_gift_info);

        initView();
        initListener();

        doGetGiftInfo(giftId);

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        cover = findViewById(R.id.aty_gift_info_cover);
        titleTv = findViewById(R.id.aty_gift_info_title);
        priceTv = findViewById(R.id.aty_gift_info_price);
        remainTv = findViewById(R.id.aty_gift_info_remain);
        endDateTv = findViewById(R.id.aty_gift_info_end_date);
        exchangeTv = findViewById(R.id.aty_gift_info_exchange);
        webView = findViewById(R.id.aty_gift_info_webview);
        WebSettings settings = webView.getSettings();
        // Scripts inside the gift's HTML content can run once it is loaded below.
        settings.setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    /**
     * Called on the UI thread only after the response has been parsed into a GiftItem.
     */
    private void refreshView(final GiftItem item) {
        titleTv.setText(item.getTitle());
        // Appending an empty string turns the price into text before it is shown.
        priceTv.setText(item.getPrice() + "");
        remainTv.setText("剩余" + item.getStock() + "件");
        // The end date is parsed to a long and formatted back with yyyy-MM-dd, so only year, month
        // and day are shown.
        endDateTv.setText("结束时间：" + StringUtils.getDateFromLong(StringUtils.getLongFromDate(item.getEndDt()), "yyyy-MM-dd"));

        // A failure in building or loading the cover is only logged; the text fields are already
        // set and the HTML content below still loads.
        try {
            Picasso.with(this).load(StringUtils.toUtf8String(item.getCover())).into(cover);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The content is passed in as a string with no base URL, so the page is rendered from the
        // response rather than fetched.
        webView.loadDataWithBaseURL(null, item.getContent(), "text/html", "UTF-8", null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // On the success path this callback, not the handler, closes the spinner that
                // doGetGiftInfo opened.
                LoadingView.dismiss();
            }
        });
    }

    private void initListener() {
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        exchangeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog();
            }
        });
    }

    /**
     * Opens the spinner and requests the gift; both callbacks switch to the UI thread with
     * runOnUiThread before touching views or showing toasts.
     */
    private void doGetGiftInfo(String giftId) {
        LoadingView.show(this);
        NetManager.getGiftInfo(giftId, new NetManager.Callback() {
            @Override
            public void onSuccess(final String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If data is null, nothing is shown. A response without a "gift"
                            // object throws JSONException, and the catch below closes the spinner.
                            if (data != null) {
                                JSONObject object = new JSONObject(data);
                                JSONObject gObject = object.getJSONObject("gift");
                                GiftItem item = new GiftItem();
                                item.jsonToObject(gObject);
                                refreshView(item);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(1);
                        }
                    }
                });
            }

            @Override
            public void onFail(final int aResult, final String aMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        if (StringUtils.isEmpty(aMsg)) {
                            Toast.makeText(ActivityGiftInfo.this, "操作失败! ", Toast.LENGTH_SHORT).show();
                        } else {
                            // The message and result code are joined by a full-width colon, e.g.
                            // message "x" with code 500 shows "x：500".
                            Toast.makeText(ActivityGiftInfo.this, aMsg + "：" + aResult, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    // 弹出菜单
    private void showInfoDialog() {
        dialogMenu = new Dialog(ActivityGiftInfo.this, R.style.showMenuDialog2);
        dialogMenu.setContentView(getDialogView());
        dialogMenu.setCancelable(true);
        dialogMenu.setCanceledOnTouchOutside(true);
        Window dialogWindow = dialogMenu.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        // Multiplying before dividing keeps integer math exact: a 1080 px wide screen gives 1080 *
        // 85 / 100 = 918, while 85 / 100 alone would truncate to 0.
        lp.width = DensityTool.getScreenWidth(ActivityGiftInfo.this) * 85 / 100;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.alpha = 1.0f;
        lp.dimAmount = 0.4f;
        dialogMenu.show();
    }

    // 弹出菜单 view
    private View getDialogView() {
        // Inflated without a parent; the dialog's setContentView supplies the container.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_view_for_exchange_gift, null);
        TextView menu1Tv = view.findViewById(R.id.dialog_view_for_exchange_gift_menu1);
        TextView menu2Tv = view.findViewById(R.id.dialog_view_for_exchange_gift_menu2);
        TextView menu3Tv = view.findViewById(R.id.dialog_view_for_exchange_gift_menu3);
        TextView okTv = view.findViewById(R.id.dialog_view_for_exchange_gift_ok);
        TextView jumpTv = view.findViewById(R.id.dialog_view_for_exchange_gift_jump);

        UserInfoItem infoItem = MyApplication.getInstance().getMyInfo();
        // When no user info is cached, the three lines keep whatever text the layout defines.
        if (infoItem != null) {
            menu1Tv.setText("联系人：" + infoItem.getContact_name());
            menu2Tv.setText("联系电话：" + infoItem.getContact_tel());
            menu3Tv.setText("收货地址：" + infoItem.getUser_addr());
        }
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request starts before the dialog closes, so the spinner is what the user
                // sees while the exchange runs.
                pickGift(giftId);
                dialogMenu.dismiss();
            }
        });
        jumpTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog text is read from the cached info each time getDialogView runs, so
                // after editing their info the user must tap exchange again to see the new
                // details.
                startActivity(new Intent(ActivityGiftInfo.this, ActivityMyInfo.class));
                dialogMenu.dismiss();
            }
        });
        return view;
    }

    /**
     * On success it closes this screen after opening the gift list, so going back does not return
     * to a gift that was already exchanged.
     */
    private void pickGift(String gid) {
        LoadingView.show(this);
        NetManager.pickGift(gid, new NetManager.Callback() {
            @Override
            public void onSuccess(final String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        showToast("兑换成功~");
                        startActivity(new Intent(ActivityGiftInfo.this, ActivityMyGifts.class));
                        finish();
                    }
                });
            }

            @Override
            public void onFail(final int aResult, final String aMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        if (StringUtils.isEmpty(aMsg)) {
                            Toast.makeText(ActivityGiftInfo.this, "操作失败! ", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ActivityGiftInfo.this, aMsg + "：" + aResult, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so its messages are
     * handled on the main looper; message 1 only closes the spinner.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    LoadingView.dismiss();
                    break;
                }
            }
            return false;
        }
    });

}
