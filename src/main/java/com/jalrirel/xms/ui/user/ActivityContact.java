/*
 * Shows fixed contact text, a service mailbox and working hours, in the shared info-page layout,
 * and the back button closes the screen.
 */
package com.jalrirel.xms.ui.user;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.ui.ActivityBase;

/**
 * 联系我们
 */
public class ActivityContact extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_info_page);
        ((TextView) findViewById(R.id.header_title)).setText("联系我们");
        ((TextView) findViewById(R.id.aty_info_page_text)).setText("如果您在使用中遇到任何问题，或有合作意向，欢迎联系我们。\n\n"
                + "客服邮箱：service@app.example\n"
                + "工作时间：周一至周五 9:00-18:00");
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
