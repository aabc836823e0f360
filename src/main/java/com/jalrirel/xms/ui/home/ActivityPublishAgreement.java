/*
 * Shows the publishing agreement text, loaded from a raw resource, with a back button that closes
 * the screen.
 */
package com.jalrirel.xms.ui.home;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.ui.ActivityBase;

import java.io.IOException;
import java.io.InputStream;

public class ActivityPublishAgreement extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_agreement);
        initView();
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView(){
        TextView tvShowAgreement = (TextView) findViewById(R.id.textViewShowAgreement);

        InputStream inputStream = getResources().openRawResource(R.raw.xingmengsheagreement2);
        byte[] buffer = null;
        try
        {
            int length = inputStream.available();
            // The whole resource is read in one call into a buffer sized from available().
            buffer = new byte[length];
            inputStream.read(buffer);
            inputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // The bytes are decoded with the platform default charset, and carriage returns are
        // removed so CRLF line endings show as single line breaks.
        String content = new String(buffer).replace("\r", "");

        tvShowAgreement.setText(content);
    }
}
