/*
 * Signs a user in, either with a phone number and password or through a third-party platform
 * reached via ShareSDK, and stores the server's reply in the MyApplication singleton. Phone logins
 * go through doLogin, started by the login button or automatically in onResume when a phone and
 * password are already saved. Platform logins go through one of the authorize methods, whose
 * completion callback passes the platform's user id and token, together with the type field, to
 * doLoginThirdParty. On success both login paths parse the reply into a UserInfoItem, save the
 * user id and token, bind the id to the push service when one exists, then call doGetMyInfo, which
 * refreshes the profile and closes the screen. Network and platform callbacks switch to the UI
 * thread with runOnUiThread before they touch views, toasts or the loading indicator.
 */
package com.jalrirel.xms.ui.user;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.sdk.android.push.CommonCallback;
import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.model.UserInfoItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.view.LoadingView;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 登录界面
 */
public class ActivityLogin extends ActivityBase implements PlatformActionListener {

    private ImageView closeImg;
    private ImageView tagWeixin;
    private ImageView tagQQ;
    private ImageView tagWeibo;

    private EditText phoneEt;
    private EditText passwordEt;
    private TextView showPsdTv;
    private TextView forgetPsdTv;
    private Button loginBtn;
    private Button registerBtn;

    /**
     * True while the password field shows plain text; the show-password label flips it on each
     * click.
     */
    private boolean isPasswordShown = false;

    /**
     * Holds only the most recently created dialog; showProgressDialog replaces it on every call.
     */
    private ProgressDialog progressDialog;
    /**
     * Login type sent with a third-party login: the click handlers set 2 for WeChat, 11 for QQ and
     * 3 for Weibo. The completion callbacks read the field when they fire, not when authorization
     * starts.
     */
    private int type = 0;
    /**
     * Both login paths send message 1 from their network callbacks to dismiss the LoadingView
     * shown at the start of the request. Returning false passes the message on to the Handler's
     * own handleMessage, which is not overridden here.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                LoadingView.dismiss();
            }
            return false;
        }
    });

    /**
     * initView must run before initListener, because initListener dereferences the view fields
     * that initView fills.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initView();

        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These are the credentials that doLogin saves after a successful phone login. When both
        // are present, the app logs in again on every resume, including on returning from the
        // register or forgot-password screens; if either is empty, the screen waits for manual
        // input.
        String phone = MyApplication.getInstance().getPhone();
        String password = MyApplication.getInstance().getPassword();
        if (!StringUtils.isEmpty(phone) && !StringUtils.isEmpty(password)) {
            doLogin(phone, password);
        }
    }

    private void initView() {

        closeImg = (ImageView) findViewById(R.id.login_close);
        tagWeixin = (ImageView) findViewById(R.id.login_weixin);
        tagQQ = (ImageView) findViewById(R.id.login_qq);
        tagWeibo = (ImageView) findViewById(R.id.login_sina_weibo);

        phoneEt = (EditText) findViewById(R.id.login_account);
        passwordEt = (EditText) findViewById(R.id.login_password);
        showPsdTv = (TextView) findViewById(R.id.login_show_password);
        forgetPsdTv = (TextView) findViewById(R.id.login_forget_password);
        loginBtn = (Button) findViewById(R.id.login_login_btn);
        registerBtn = (Button) findViewById(R.id.login_register_btn);
    }

    /**
     * Picks the progress message from type (1 WeChat, 2 QQ, 3 Weibo; any other value shows no
     * dialog) and then starts authorization. Results arrive only through the listener the caller
     * has already set on plat.
     */
    private void authorize(Platform plat, int type) {
        switch (type) {
            case 1:
                showProgressDialog("正在打开微信,请稍后...");
                break;
            case 2:
                showProgressDialog("正在打开QQ,请稍后...");
                break;
            case 3:
                showProgressDialog("正在打开微博,请稍后...");
                break;
            default:
                break;
        }
        plat.authorize();
    }

    /**
     * Each call builds a new cancelable dialog, so a dialog from an earlier call is no longer
     * reachable through hideProgressDialog.
     */
    public void showProgressDialog(String msg) {
        progressDialog = new ProgressDialog(ActivityLogin.this);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void hideProgressDialog() {
        // The check covers an onPause that happens before any authorization has created a dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Looks up a platform by name and requests its user info; the result comes back through the
     * anonymous listener below. The dialog is shown before the lookup and stays up until onPause
     * hides it. If the lookup returns null, the method returns with the dialog still showing.
     */
    private void authorize(final String name) {
        showProgressDialog("正在打开中,请稍后...");
        Platform plat = ShareSDK.getPlatform(name);
        if (plat == null) {
            return;
        }
        // A platform that already holds a valid authorization has its account removed first, so
        // this login asks the user for a new grant.
        if (plat.isAuthValid()) {
            Log.i("sss", "已完成授权");
            plat.removeAccount(true);
        }
        if (plat.isClientValid()) {
            Log.i("sss", "已安装客户端");
        }
        plat.setPlatformActionListener(new PlatformActionListener() {
            public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                final String token = platform.getDb().getToken();//获取用户token
                final String open_id = platform.getDb().getUserId();//获取用户账号
                String nickName = platform.getDb().get("nickname");//获取用户昵称

                // The platform may call back off the UI thread, and doLoginThirdParty shows the
                // LoadingView, so the call is posted to the UI thread. The type passed here is the
                // activity field, read at this moment.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doLoginThirdParty(open_id, token, type);
                    }
                });
            }

            // Errors and cancels are only logged; the progress dialog is left for onPause to hide.
            public void onError(Platform platform, int action, Throwable throwable) {
                Log.i("sss", throwable.toString());
            }

            public void onCancel(Platform platform, int action) {
                Log.i("sss", "onCancel");
            }
        });
        // The request starts only after the listener and the SSO setting are in place, and its
        // outcome reaches the listener above.
        plat.SSOSetting(false);
        plat.showUser(null);
    }

    /**
     * Wires every clickable view; it depends on initView having assigned the fields.
     */
    private void initListener() {
        //关闭
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //微信登录
        tagWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorize(Wechat.NAME);
                // This assignment comes after authorize returns, and the completion callback reads
                // the field only when it fires.
                type = 2;
            }
        });
        //qq登录
        tagQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // QQ uses the activity's own PlatformActionListener methods instead of the
                // anonymous listener in authorize(String). Its onComplete then logs in with the
                // type set below, 11. Passing 2 to authorize only selects the QQ progress message.
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(ActivityLogin.this);
                qq.SSOSetting(false);
                authorize(qq, 2);
                type = 11;
            }
        });
        //微博登录
        tagWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Weibo follows the same route as WeChat; type 3 is read when the completion
                // callback runs.
                authorize(SinaWeibo.NAME);
                type = 3;
            }
        });
        //登录
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone must pass isMobilePhone after trimming. The password is checked only
                // for being non-empty after trimming, so " abc " is sent as "abc" and "   " is
                // rejected.
                String phone = phoneEt.getText().toString().trim();
                if (!StringUtils.isMobilePhone(phone)) {
                    showToast("请输入正确的手机号码！");
                    return;
                }
                String password = passwordEt.getText().toString().trim();
                if (StringUtils.isEmpty(password)) {
                    showToast("请输入密码！");
                    return;
                }
                doLogin(phone, password);
            }
        });
        //注册
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivityRegister.class);
            }
        });
        //密码显示
        showPsdTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag holds the state before this click: when it is true the text is
                // currently visible, so it is masked again and the label offers to show it.
                if (isPasswordShown) {
                    passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showPsdTv.setText("显示密码");
                } else {
                    passwordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showPsdTv.setText("隐藏密码");
                }
                isPasswordShown = !isPasswordShown;
                // Asks for a redraw so the new transformation method is applied to the text
                // already in the field.
                passwordEt.postInvalidate();
                //切换后将EditText光标置于末尾
                Editable etext = passwordEt.getText();
                if (etext instanceof Spannable) {
                    Selection.setSelection((Spannable) etext, etext.length());
                }
            }
        });
        //忘记密码
        forgetPsdTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivityForgetPsd.class);
            }
        });
    }

    //手机登录
    private void doLogin(final String phone, final String password) {
        // The loading view shown here is dismissed through handler message 1 in both callbacks.
        LoadingView.show(this);
        NetManager.login(phone, password, new NetManager.Callback() {
            @Override
            public void onSuccess(final String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dismiss happens first, so it runs even when the body is null. A null
                        // body ends the flow with nothing stored and the screen left open.
                        handler.sendEmptyMessage(1);
                        if (data == null) {
                            return;
                        }

                        //解析数据
                        try {
                            if (data != null) {
                                showToast("登录成功~");

                                // The success toast is shown before parsing. If parsing throws,
                                // the catch below only prints the error, so the screen stays open
                                // with nothing saved.
                                JSONObject jsonObject = new JSONObject(data);
                                UserInfoItem myInfo = new UserInfoItem();
                                myInfo.jsonToObject(jsonObject);
                                MyApplication.getInstance().setMyInfo(myInfo);
                                // Saving the phone and password here is what lets onResume log in
                                // automatically on a later resume.
                                MyApplication.getInstance().setPhone(phone);
                                MyApplication.getInstance().setPassword(password);
                                // optString does not throw when token or id is missing, so such a
                                // reply is still stored, and the empty-id check below logs it.
                                MyApplication.getInstance().setToken(jsonObject.optString("token"));
                                MyApplication.getInstance().setUserId(jsonObject.optString("id"));

                                // Push binding needs a non-empty id and an existing pushService;
                                // otherwise the code only logs. The bind result is ignored, and
                                // the time is recorded only when a bind is attempted.
                                if (StringUtils.isEmpty(jsonObject.optString("id"))) {
                                    LogUtils.e("xms", "userId 为空！！！");
                                } else if (MyApplication.getInstance().pushService != null) {
                                    //绑定userId
                                    LogUtils.e("xms", "绑定userId = " + jsonObject.optString("id"));
                                    MyApplication.getInstance().pushService.bindAccount(jsonObject.optString("id"), new CommonCallback() {
                                        @Override
                                        public void onSuccess(String response) {
                                        }

                                        @Override
                                        public void onFailed(String errorCode, String errorMessage) {
                                        }
                                    });
                                    MyApplication.getInstance().setTime("" + System.currentTimeMillis());
                                } else {
                                    LogUtils.e("xms", "MyApplication) getApplication()).cloudPushService == null");
                                }

                                // The profile refresh runs after every parsed success, even when
                                // the id was empty, and it is the step that closes this screen.
                                doGetMyInfo();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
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
                        // An empty message falls back to a generic toast. Otherwise the server
                        // text is shown, and it is logged with its result code: aMsg "x" with
                        // aResult 3 logs "x：3".
                        if (StringUtils.isEmpty(aMsg)) {
                            showToast("操作失败! ");
                        } else {
                            LogUtils.e("xms", aMsg + "：" + aResult);
                            showToast(aMsg);
                        }
                    }
                });
            }
        });
    }

    //第三方登录
    private void doLoginThirdParty(final String open_id, final String access_token, final int type) {
        // Follows the same steps as doLogin, but sends the platform's user id, token and type. It
        // saves those three values instead of a phone and password, so this path sets up no
        // automatic login in onResume.
        LoadingView.show(this);
        NetManager.loginThirdParty(open_id, access_token, type, new NetManager.Callback() {
            @Override
            public void onSuccess(final String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        if (data == null) {
                            return;
                        }

                        //解析数据
                        try {
                            if (data != null) {
                                showToast("登录成功~");

                                JSONObject jsonObject = new JSONObject(data);
                                UserInfoItem myInfo = new UserInfoItem();
                                myInfo.jsonToObject(jsonObject);
                                MyApplication.getInstance().setMyInfo(myInfo);
                                MyApplication.getInstance().setOpenId(open_id);
                                MyApplication.getInstance().setAccessToken(access_token);
                                // The stored type is the value captured when the completion
                                // callback fired, for example 11 after the QQ button.
                                MyApplication.getInstance().setType(type);
                                MyApplication.getInstance().setUserId(jsonObject.optString("id"));
                                MyApplication.getInstance().setToken(jsonObject.optString("token"));

                                if (StringUtils.isEmpty(jsonObject.optString("id"))) {
                                    LogUtils.e("xms", "userId 为空！！！");
                                } else if (MyApplication.getInstance().pushService != null) {
                                    //绑定userId
                                    LogUtils.e("xms", "绑定userId = " + jsonObject.optString("id"));
                                    MyApplication.getInstance().pushService.bindAccount(jsonObject.optString("id"), new CommonCallback() {
                                        @Override
                                        public void onSuccess(String response) {
                                        }

                                        @Override
                                        public void onFailed(String errorCode, String errorMessage) {
                                        }
                                    });
                                    MyApplication.getInstance().setTime("" + System.currentTimeMillis());
                                } else {
                                    LogUtils.e("xms", "MyApplication) getApplication()).cloudPushService == null");
                                }

                                // As in doLogin, the profile refresh runs after any parsed success
                                // and is what finishes the activity.
                                doGetMyInfo();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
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
                            showToast("操作失败! ");
                        } else {
                            LogUtils.e("xms", aMsg + "：" + aResult);
                            showToast(aMsg);
                        }
                    }
                });
            }
        });
    }

    //更新个人信息
    private void doGetMyInfo() {
        // Replaces the UserInfoItem saved at login with the full profile and copies its message
        // count. The activity finishes after a parsed success and after a failure. A null body, or
        // a parse error, leaves the login screen open.
        NetManager.getMyInfo(new NetManager.Callback() {
            @Override
            public void onSuccess(final String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //解析数据
                        try {
                            if (data != null) {
                                JSONObject jsonObject = new JSONObject(data);
                                UserInfoItem myInfo = new UserInfoItem();
                                myInfo.jsonToObject(jsonObject);
                                MyApplication.getInstance().setMyInfo(myInfo);
                                MyApplication.getInstance().setMsgCount(myInfo.getMessage_count());
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

            @Override
            public void onFail(final int aResult, final String aMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Failures are only logged and the screen still closes, because the login
                        // itself has already succeeded and been stored.
                        if (StringUtils.isEmpty(aMsg)) {
                            LogUtils.e("xms", "操作失败! ");
                        } else {
                            LogUtils.e("xms", aMsg + "：" + aResult);
                        }
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        LogUtils.e("xms", platform + "登录出错~");
        LogUtils.e("xms", platform + "=====" + action + "=====\n" + throwable);
    }

    @Override
    protected void onPause() {
        // Hides the authorization progress dialog whenever the activity leaves the foreground, for
        // example when a platform's authorization screen opens.
        super.onPause();
        hideProgressDialog();
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
        final String token = platform.getDb().getToken();//获取用户token
        final String open_id = platform.getDb().getUserId();//获取用户账号
        String nickName = platform.getDb().get("nickname");//获取用户昵称

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doLoginThirdParty(open_id, token, type);
            }
        });
    }

    @Override
    public void onCancel(Platform platform, int action) {
        LogUtils.e("xms", platform + "登录onCancel");
        LogUtils.e("xms", platform + "=====" + action);
    }
}
