/*
 * Shows the user agreement as plain text under the app's name, using the shared info-page layout;
 * the back button closes the screen.
 */
package com.jalrirel.xms.ui.user;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.ui.ActivityBase;

/**
 * 用户协议
 */
public class ActivityAgreement extends ActivityBase {

    /**
     * Eight numbered sections, each separated by a blank line. The text is fixed here, so any
     * change to the agreement means editing this constant.
     */
    private static final String AGREEMENT =
            "一、协议的接受\n"
            + "您注册、登录或使用本应用，即表示您已阅读并同意本协议。如不同意，请停止使用。\n\n"
            + "二、账号\n"
            + "您应使用本人手机号注册，妥善保管账号和密码，并对账号下的全部行为负责。\n\n"
            + "三、用户行为\n"
            + "您发布的文章、爆料、评论和图片应真实合法，不得含有违法、色情、暴力、侮辱诽谤、侵犯他人权益或垃圾广告等内容。"
            + "对违反规定的内容，我们有权删除，并视情节限制或封禁账号。\n\n"
            + "四、内容授权\n"
            + "对您在本应用发布的内容，您同意本应用在平台内展示和推广。\n\n"
            + "五、积分与礼品\n"
            + "积分仅限在本应用内兑换礼品，不可转让或兑现。以不正当手段获取的积分将被清除。\n\n"
            + "六、隐私\n"
            + "我们仅在提供服务所必需的范围内收集和使用您的信息，未经您同意不会向第三方提供，法律法规另有规定的除外。\n\n"
            + "七、免责\n"
            + "用户发布的内容仅代表其个人观点；第三方链接和商品由其提供方负责。\n\n"
            + "八、其他\n"
            + "我们可能适时修订本协议，修订后的协议在应用内公布后生效。";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_info_page);
        ((TextView) findViewById(R.id.header_title)).setText("用户协议");
        ((TextView) findViewById(R.id.aty_info_page_text)).setText(getString(R.string.app_name) + "用户协议\n\n" + AGREEMENT);
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
