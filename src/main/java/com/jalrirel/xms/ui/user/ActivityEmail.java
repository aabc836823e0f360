/*
 * Shows fixed text giving the feedback mailbox in the shared info-page layout, and the back button
 * closes the screen.
 */
package com.jalrirel.xms.ui.user;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.ui.ActivityBase;

/**
 * 意见反馈邮箱
 */
public class ActivityEmail extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_info_page);
        ((TextView) findViewById(R.id.header_title)).setText("意见反馈");
        ((TextView) findViewById(R.id.aty_info_page_text)).setText("欢迎把您的意见和建议发送到以下邮箱，我们会认真阅读每一封来信：\n\n"
                + "feedback@app.example");
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
