/*
 * Shows the user's invite code and shares an invite link for it. onCreate starts
 * doGetMyInviteCode, which stores the code from the response in inviteCode and displays it. A tap
 * on the invite area uses that shared field. It refuses to share until a code is present.
 * Otherwise it reports the share through NetManager.share and opens the share sheet built by
 * showShare, which puts the code into both the link and the text.
 */
package com.jalrirel.xms.ui.user;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.model.UserInfoItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.view.LoadingView;

import org.json.JSONObject;

/**
 * 邀请好友
 */
public class ActivityInviteFriend extends ActivityBase {
    private TextView myInfoTv;
    private LinearLayout inviteLayout;

    /**
     * Null until a successful response arrives. Set to an empty string when the response has no
     * invite_code key.
     */
    private String inviteCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_friend);

        initView();
        initListener();
        doGetMyInviteCode();
    }

    private void initView() {
        myInfoTv = findViewById(R.id.aty_invite_friend_my_info);
        inviteLayout = findViewById(R.id.aty_invite_friend_layout);
    }

    private void initListener() {
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        inviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards taps made before the code request finishes or after it fails, since
                // inviteCode is still null or empty then.
                if (StringUtils.isEmpty(inviteCode)) {
                    showToast("邀请码获取失败了~");
                } else {
                    // The share is reported to the server before the sheet opens, and no callback
                    // is passed, so the report's outcome is not used.
                    NetManager.share(4, null);
                    showShare(inviteCode);
                }
            }
        });
    }

    private void showShare(String code) {
        UserInfoItem infoItem = MyApplication.getInstance().getMyInfo();
        // nick_name is empty when no user info is cached. The nickname is URL-encoded; the code is
        // appended as it is.
        String url = "https://app.example/share/index.html?nick_name=" + (infoItem != null ? Uri.encode(infoItem.getNickName()) : "") + "&code=" + code;
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();

        // title标题，印象笔记、邮箱、信息、微信、人人网和qq空间使用
        oks.setTitle("晨光新闻阅读资讯");
        // titleUrl是标题的网络链接，仅在人人网和qq空间使用
        oks.setTitleUrl(url);
        // text是分享文本，所有平台都需要这个字段
        oks.setText("一起来晨光新闻赚积分换礼品吧！我的邀请码：" + code);
        // url在微信、微博，Facebook等平台中使用
        oks.setUrl(url);
        // 如果没有图片，可以直接传网络图标
        oks.setImageUrl("https://app.example/app/logo.png");
        // comment是我对这条分享的评论，仅在人人网和QQ空间使用
        oks.setComment("很不错的新闻阅读资讯平台");
        // site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址，仅在QQ空间使用
        oks.setSiteUrl(url);
        // 启动分享GUI
        oks.show(this);
    }

    /**
     * Shows the spinner and requests the code; both callbacks close the spinner on the UI thread
     * before doing anything else.
     */
    private void doGetMyInviteCode() {
        LoadingView.show(this);
        NetManager.getInviteCode(new NetManager.Callback() {
            @Override
            public void onSuccess(final String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        try {
                            // When data is null, inviteCode stays null and the label keeps its
                            // layout text.
                            if (data != null) {
                                JSONObject object = new JSONObject(data);
                                // optString yields an empty string for a missing key, so the label
                                // then reads with no code and taps hit the guard in initListener.
                                inviteCode = object.optString("invite_code");
                                myInfoTv.setText("我的邀请码：" + inviteCode);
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
                        LoadingView.dismiss();
                        if (StringUtils.isEmpty(aMsg)) {
                            showToast("操作失败! ");
                        } else {
                            // Only the message is shown to the user; the result code goes to the
                            // log alone.
                            LogUtils.e("xms", aMsg + "：" + aResult);
                            showToast(aMsg);
                        }
                    }
                });
            }
        });
    }

}
