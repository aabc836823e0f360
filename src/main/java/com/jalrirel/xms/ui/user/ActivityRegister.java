/*
 * Registers a new account by phone number: the user requests an SMS code, fills in the code and
 * the password twice, accepts the agreement, and the form is sent to the server. One SMS SDK event
 * handler is registered in onCreate and released in onDestroy, and it reports send and verify
 * results as toasts. Requesting a code disables the code button and starts a one-second countdown
 * on mHandler, which later re-enables it. A successful register response is stored in the
 * application-wide session, the account is bound for push when possible, and the screen closes.
 */
package com.jalrirel.xms.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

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

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegister extends ActivityBase {

    private EditText phoneEt;
    private EditText codeEt;
    private EditText passwordEt;
    private EditText retryPsdEt;
    private TextView getCodeTv;
    
    /**
     * Length of the countdown in seconds; the label shows this value on the first tick, one second
     * after the request.
     */
    private static int CODE_WAIT_SECONDS = 60;
    /**
     * Created with the activity on the main thread, so the countdown runnable posted here runs on
     * the UI thread and may change getCodeTv directly.
     */
    private Handler mHandler = new Handler();
    /**
     * Built lazily by startWaiting and reused for every tick; stopWaiting sets it back to null, so
     * the next request builds a new one.
     */
    private Runnable mRunnable;
    /**
     * Ticks since the last startWaiting; the label shows CODE_WAIT_SECONDS minus this value.
     */
    private int waitTime = 0;
    /**
     * Kept so onDestroy can hand it back to the SDK, which would otherwise keep this screen.
     */
    private EventHandler eventHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Views are looked up before listeners are attached, because initListener reads getCodeTv
        // and the other view fields.
        initView();
        initListener();
        SMSCallBack();
    }
    /**
     * Registers one handler for all SMS SDK events and keeps it in eventHandler. Only
     * RESULT_COMPLETE counts as success; any other result is treated as carrying a Throwable in
     * data.
     */
    private void SMSCallBack(){
        SMSSDK.registerEventHandler(eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // afterEvent会在子线程被调用，因此如果后续有UI相关操作，需要将数据发送到UI线程
                if (result == SMSSDK.RESULT_COMPLETE) {
                    //回调完成
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        //提交验证码成功
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ActivityRegister.this, "验证成功" , Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (event == SMSSDK.EVENT_GET_VOICE_VERIFICATION_CODE) {
                        //获取语音验证码成功
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ActivityRegister.this, "语音验证发送" , Toast.LENGTH_SHORT).show();
                            }
                        });


                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        //获取验证码成功
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ActivityRegister.this, "验证码已发送" , Toast.LENGTH_SHORT).show();
                            }
                        });


                    } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
                        //返回支持发送验证码的国家列表
                        Log.i("1234","获取国家列表");

                        // The supported-countries result only goes to the log, so it needs no hop
                        // to the UI thread; data is cast straight to a HashMap and wrapped in a
                        // JSONObject to read its detail field.
                        HashMap<String, Object> countriesMap = (HashMap<String, Object>)data;
                        JSONObject countries = new JSONObject(countriesMap);
                        Log.i("1234",countries.optString("detail"));
                    }
                } else {
                    //回调失败
                    Throwable throwable = (Throwable) data;
                    throwable.printStackTrace();

                    throwable.printStackTrace();
                    Log.i("1234",throwable.toString());
                    JSONObject object = null;
                    try {
                        // The SDK error message is parsed as JSON, and a non-empty detail field is
                        // shown as a toast. If the message is not JSON, the JSONException is only
                        // printed, and an empty detail shows the user nothing.
                        object = new JSONObject(throwable.getMessage());
                        final String des = object.optString("detail");//错误描述
                        if (!TextUtils.isEmpty(des)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ActivityRegister.this, des , Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void initView() {
        phoneEt = (EditText) findViewById(R.id.register_account);
        codeEt = (EditText) findViewById(R.id.register_code);
        passwordEt = (EditText) findViewById(R.id.register_psd);
        retryPsdEt = (EditText) findViewById(R.id.register_retry_psd);
        getCodeTv = (TextView) findViewById(R.id.register_get_code);
    }

    /**
     * Wires four click targets: back, agreement, SMS code request and register. The validating
     * listeners read the fields at click time and stop at the first failed check with a toast.
     */
    private void initListener() {
        findViewById(R.id.header_back).setOnClickListener(
                /**
                 * 返回
                 */
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );
        findViewById(R.id.register_agreement_text).setOnClickListener(
                /**
                 * 用户协议
                 */
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(ActivityRegister.this, ActivityAgreement.class));
                    }
                }
        );

        getCodeTv.setOnClickListener(
                /**
                 * 获取短信验证码
                 */
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String phone = phoneEt.getText().toString().trim();
                        if (!StringUtils.isMobilePhone(phone)) {
                            showToast("请输入正确的手机号码!");
                            return;
                        }
                        // The number is always sent with country code 86. The button is disabled
                        // right after this call, whatever the SDK result. Only the countdown's
                        // last tick turns it back on, so a failed send still locks it until the
                        // timer runs out.
                        SMSSDK.getVerificationCode("86",phone);
                        showToast("验证码发送中，请等待~");
                        startWaiting();
                        getCodeTv.setClickable(false);
                        getCodeTv.setEnabled(false);
                    }
                }
        );

        // Checks run in a fixed order (phone, code, password, confirmation, match, agreement), so
        // only one message shows at a time. Every field is trimmed, so spaces at either end of a
        // password are dropped before the comparison and before sending.
        findViewById(R.id.register_btn).setOnClickListener(
                /**
                 * 注册
                 */
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String phone = phoneEt.getText().toString().trim();
                        if (!StringUtils.isMobilePhone(phone)) {
                            showToast("请输入正确的手机号码!");
                            return;
                        }
                        String code = codeEt.getText().toString().trim();
                        if (StringUtils.isEmpty(code)) {
                            showToast("请输入验证码!");
                            return;
                        }
                        String password = passwordEt.getText().toString().trim();
                        if (StringUtils.isEmpty(password)) {
                            showToast("请输入密码!");
                            return;
                        }
                        String retryPassword = retryPsdEt.getText().toString().trim();
                        if (StringUtils.isEmpty(retryPassword)) {
                            showToast("请输入确认密码!");
                            return;
                        }
                        if (!password.equals(retryPassword)) {
                            showToast("两次输入的密码不一致!");
                            return;
                        }
                        CheckBox checkBox = (CheckBox) findViewById(R.id.register_agreement_checkbox);
                        if (!checkBox.isChecked()) {
                            showToast("请阅读并同意：用户协议 !");
                            return;
                        }
                        // 发送注册请求并等待服务器响应
                        doRegister(phone, password, code);
                    }
                }
        );

    }

    /**
     * 通过接口注册用户
     *
     * @param account  用户账号（手机号码）
     * @param password 用户登录密码
     * @param code     验证码
     */
    private void doRegister(final String account, final String password, final String code) {
        // Shows the loading overlay, then sends the form. Both callbacks move to the UI thread and
        // dismiss the overlay first, so it is hidden on success and on failure.
        LoadingView.show(ActivityRegister.this);

        NetManager.register(account, password, code, new NetManager.Callback() {
            @Override
            public void onSuccess(final String data) {
                ActivityRegister.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        try {
                            // A null body on success leaves the screen open and shows nothing. The
                            // success toast appears before parsing, so a malformed body still
                            // shows it; the exception is then only printed and the screen stays
                            // open.
                            if (data != null) {
                                showToast("注册成功");
                                JSONObject jo = new JSONObject(data);
                                UserInfoItem userInfoItem = new UserInfoItem();
                                userInfoItem.jsonToObject(jo);
                                // Stores the parsed user, the phone and password as typed, and the
                                // token and id from the response. A missing id becomes an empty
                                // string through optString.
                                MyApplication.getInstance().setMyInfo(userInfoItem);
                                MyApplication.getInstance().setPhone(account);
                                MyApplication.getInstance().setPassword(password);
                                MyApplication.getInstance().setToken(jo.optString("token"));
                                MyApplication.getInstance().setUserId(jo.optString("id"));
                                // Push binding needs a non-empty id and an existing push service;
                                // the other two branches only log. The bind callbacks do nothing,
                                // and setTime stores the current millis as a string only on the
                                // binding path.
                                if (StringUtils.isEmpty(jo.optString("id"))) {
                                    LogUtils.e("xms", "userId 为空！！！");

                                } else if (MyApplication.getInstance().pushService != null) {
                                    LogUtils.e("xms", "绑定userId = " + jo.optString("id"));

                                    MyApplication.getInstance().pushService.bindAccount(jo.optString("id"), new CommonCallback() {
                                        @Override
                                        public void onSuccess(String response) {

                                        }

                                        @Override
                                        public void onFailed(String errorCode, String errorMessage) {

                                        }
                                    });
                                    MyApplication.getInstance().setTime(System.currentTimeMillis()+"");
                                } else {
                                    LogUtils.e("xms", "MyApplication) getApplication()).cloudPushService == null");

                                }
                                // The screen closes whichever push branch ran, provided data was
                                // non-null and nothing above threw.
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

            @Override
            public void onFail(final int result, final String message) {
                ActivityRegister.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        // An empty message falls back to a generic failure toast. Otherwise the
                        // server message is logged with its result code and shown without the
                        // code.
                        if (StringUtils.isEmpty(message)) {
                            showToast("操作失败! ");
                        } else {
                            LogUtils.e("xms",message + "："+result);
                            showToast(message );
                        }
                    }
                });
            }
        });
    }


    /**
     * 开启计时
     */
    private void startWaiting() {
        // The runnable reposts itself every 1000 ms. Traced with 60 seconds: the ticks show 60s
        // down to 0s, and the next tick computes -1. That tick stops the timer and restores the
        // plain label and the clickable, enabled button, about 62 seconds after the request.
        if (mRunnable == null) {
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    int leftTime = CODE_WAIT_SECONDS - waitTime;
                    if (getCodeTv != null) {
                        getCodeTv.setText("获取验证码(" + leftTime + "s)");
                    }

                    waitTime++;
                    if (leftTime < 0) {
                        stopWaiting();
                        getCodeTv.setText("获取验证码");
                        getCodeTv.setClickable(true);
                        getCodeTv.setEnabled(true);
                    } else {
                        mHandler.postDelayed(this, 1000);
                    }
                }
            };
        }
        waitTime = 0;

        // waitTime is reset first so the label restarts at the full count, and pending ticks are
        // removed before posting, so a second request never runs two timers at once.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 1000);

    }

    /**
     * 关闭计时
     */
    private void stopWaiting() {
        // Clears any queued tick and drops the runnable, so a later startWaiting builds a new one.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        if (mRunnable != null) {
            mRunnable = null;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer here keeps a queued tick from touching views after the screen is
        // gone. Unregistering releases the handler kept in eventHandler.
        stopWaiting();
        SMSSDK.unregisterEventHandler(eventHandler);
    }
}
