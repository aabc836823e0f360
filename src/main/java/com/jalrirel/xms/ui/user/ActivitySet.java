/*
 * Runs the settings screen, with rows for sharing, logout, contact, email, agreement and about. On
 * creation it decides whether to show the logout row and fetches the user's invite code behind a
 * loading overlay, storing it in inviteCode for later shares. Sharing builds a link from the
 * cached nickname and that code and opens the OnekeyShare sheet. Logout either clears the local
 * session directly or asks the server first; after the server succeeds, it clears the session,
 * unbinds push, resets the main tab badge and closes the screen.
 */
package com.jalrirel.xms.ui.user;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.sdk.android.push.CommonCallback;
import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.model.UserInfoItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.ui.ActivityMainTab;
import com.jalrirel.xms.view.LoadingView;

import org.json.JSONObject;

public class ActivitySet extends ActivityBase {

    private ImageView backImg;
    private TextView shareTv;
    private LinearLayout logoutLayout;
    private LinearLayout contactLayout;
    private LinearLayout emailLayout;
    private LinearLayout agreementLayout;
    private LinearLayout aboutLayout;
    /**
     * This is set only by a successful doGetMyInviteCode. Until then it is empty, and the share
     * URL and text go out without a code.
     */
    private String inviteCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        initView();
        initListener();
    }

    private void initView() {

        backImg = (ImageView) findViewById(R.id.header_back);
        shareTv = (TextView) findViewById(R.id.set_share_layout);
        logoutLayout = (LinearLayout) findViewById(R.id.set_logout_layout);
        contactLayout = (LinearLayout) findViewById(R.id.set_contact_layout);
        emailLayout = (LinearLayout) findViewById(R.id.set_email_layout);
        agreementLayout = (LinearLayout) findViewById(R.id.set_agreement_layout);
        aboutLayout = (LinearLayout) findViewById(R.id.set_about_layout);

        // The logout row shows only when both a user id from getMyUserId and cached user info
        // exist.
        if (StringUtils.isEmpty(MyApplication.getInstance().getMyUserId()) || MyApplication.getInstance().getMyInfo() == null) {
            logoutLayout.setVisibility(View.GONE);
        } else {
            logoutLayout.setVisibility(View.VISIBLE);
        }

        // The request starts on every creation, before listeners are attached. A share tapped
        // before the reply arrives uses the empty default.
        doGetMyInviteCode();

    }

    private void initListener() {

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        shareTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share report is sent with a null callback and is not awaited; the sheet
                // opens at once whatever its outcome.
                NetManager.share(1,null);
                showShare();
            }
        });


        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogout();
            }
        });


        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivityContact.class);
            }
        });

        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivityEmail.class);
            }
        });

        agreementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivityAgreement.class);
            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivityAbout.class);
            }
        });


    }

    private void showShare() {

        UserInfoItem userInfoItem = MyApplication.getInstance().getMyInfo();
        // Without cached user info the nick_name parameter is empty; the nickname is URL-encoded.
        // The invite code is whatever value it holds at click time.
        String url = "https://xms.example/share/index.html?nick_name=" + (userInfoItem != null ? Uri.encode(userInfoItem.getNickName()) : "") + "&code=" + inviteCode;
        // The title link, the content link and the site link all use the same URL, and the share
        // text repeats the invite code.
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题
        oks.setTitle("云帆新闻阅读资讯");
        // titleUrl是标题的网络链接
        oks.setTitleUrl(url);
        // text是分享文本
        oks.setText("一起来云帆新闻赚积分换礼品吧！我的邀请码："+inviteCode);
        oks.setUrl(url);
        oks.setImageUrl("https://xms.example/app/logo.png");//网络地址
        // comment是我对这条分享的评论
        oks.setComment("很不错的新闻阅读资讯平台");
        // site是分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(url);

        // 启动分享GUI
        oks.show(this);
    }

    /**
     * 退出登录
     */
    private void doLogout() {
        // The user info is read once and captured, so the success callback checks the id of that
        // object. With no cached user the server is not called: five session values are cleared
        // and the row is hidden, but the screen stays open.
        final UserInfoItem myInfo = MyApplication.getInstance().getMyInfo();
        if (myInfo == null) {
            MyApplication.getInstance().setUserId("");
            MyApplication.getInstance().setPhone("");
            MyApplication.getInstance().setPassword("");
            MyApplication.getInstance().setToken("");
            MyApplication.getInstance().setMyInfo(null);
            logoutLayout.setVisibility(View.GONE);
        } else {

            LoadingView.show(ActivitySet.this);
            NetManager.logout(new NetManager.Callback() {
                @Override
                public void onSuccess(String data) {
                    ActivitySet.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            LoadingView.dismiss();
                            // Unbinding push needs a non-empty id and an existing push service;
                            // otherwise it only logs or skips. The unbind result is ignored, and
                            // the session is cleared in every case.
                            if (StringUtils.isEmpty(myInfo.getId())) {
                                LogUtils.e("xms", "userId 为空！！！");

                            } else if (MyApplication.getInstance().pushService != null) {
                                LogUtils.e("xms", "取消绑定userId = " + myInfo.getId());

                                MyApplication.getInstance().pushService.unbindAccount(new CommonCallback() {
                                    @Override
                                    public void onSuccess(String response) {

                                    }

                                    @Override
                                    public void onFailed(String errorCode, String errorMessage) {

                                    }
                                });
                            }
                            // Clears login, third-party and message-count state; the reset values
                            // used here are an empty string, type 0 and count 0.
                            MyApplication.getInstance().setUserId("");
                            MyApplication.getInstance().setToken("");
                            MyApplication.getInstance().setPhone("");
                            MyApplication.getInstance().setPassword("");
                            MyApplication.getInstance().setOpenId("");
                            MyApplication.getInstance().setAccessToken("");
                            MyApplication.getInstance().setType(0);
                            MyApplication.getInstance().setMyInfo(null);
                            MyApplication.getInstance().setMsgCount(0);
                            // The main tab's badge views are static fields. They are reset only
                            // when both are non-null: the count goes to 0, the badge is
                            // re-attached to the user icon and then hidden.
                            if(ActivityMainTab.mBadgeView!=null&& ActivityMainTab.mUserIv!=null){
                                ActivityMainTab.mBadgeView.setBadgeCount(0);
                                ActivityMainTab.mBadgeView.setTargetView(ActivityMainTab.mUserIv);
                                ActivityMainTab.mBadgeView.setVisibility(View.GONE);
                            }
                            logoutLayout.setVisibility(View.GONE);
                            finish();

                        }
                    });

                }

                @Override
                public void onFail(final int result, final String message) {

                    ActivitySet.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingView.dismiss();
                            // On failure the session is left as it was and the screen stays open.
                            // A non-empty message is shown together with the numeric result.
                            if (StringUtils.isEmpty(message)) {
                                showToast("操作失败! ");
                            } else {
                                showToast(message + "：" + result);
                            }
                        }
                    });

                }
            });

        }
    }


    /**
     * A null body or one that does not parse leaves inviteCode unchanged, and parse errors are
     * only printed. A body without invite_code sets it to an empty string, since optString returns
     * that for a missing key.
     */
    private void doGetMyInviteCode() {
        LoadingView.show(ActivitySet.this);
        NetManager.getInviteCode(new NetManager.Callback() {
            @Override
            public void onSuccess(final String data) {
                ActivitySet.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();

                        try {
                            if (data != null) {
                                JSONObject content = new JSONObject(data);
                                inviteCode=content.optString("invite_code");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

            }

            @Override
            public void onFail(final int result, final String message) {
                ActivitySet.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        // Failure only informs the user; inviteCode keeps its empty default.
                        if (StringUtils.isEmpty(message)) {
                            showToast("操作失败! ");
                        } else {
                            LogUtils.e("xms", message + "：" + result);
                            showToast(message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Handles messages on the main thread: what 1 dismisses the loading overlay and confirms a
     * cache clean, and any other value is ignored. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                LoadingView.dismiss();
                showToast("缓存清理成功！");
            }
            return false;
        }
    });
}
