/*
 * Shows a dialog-style screen whose title and body come from the launching intent's "title" and
 * "content" extras; touching outside does not close it, and only the OK view finishes it.
 */
package com.jalrirel.xms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrirel.xms.R;

public class ActivitySysDialog extends Activity {
	private String title;
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_sys_dialog);
		
		// A missing extra yields null, and the TextView then shows empty text.
		title = getIntent().getStringExtra("title");
		content = getIntent().getStringExtra("content");
		
		setFinishOnTouchOutside(false);
		TextView titleTv = (TextView) findViewById(R.id.aty_sys_dialog_title);
		TextView contentTv = (TextView) findViewById(R.id.aty_sys_dialog_content);
		TextView okTv = (TextView) findViewById(R.id.aty_sys_dialog_ok);
		
		titleTv.setText(title);
		contentTv.setText(content);
		
		okTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
