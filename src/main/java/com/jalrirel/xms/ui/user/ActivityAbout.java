/*
 * Shows a screen with the app's name and its installed version name under the heading "关于我们", and
 * the back button closes it.
 */
package com.jalrirel.xms.ui.user;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.ui.ActivityBase;

/**
 * 关于：应用名称和版本号
 */
public class ActivityAbout extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_info_page);
        ((TextView) findViewById(R.id.header_title)).setText("关于我们");
        String version = "";
        try {
            // If the package cannot be found, version stays empty and the text ends after "版本：".
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.aty_info_page_text)).setText(getString(R.string.app_name) + "\n\n版本：" + version);
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
