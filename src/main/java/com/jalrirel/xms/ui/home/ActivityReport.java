/*
 * Lets the user report a piece of content: it reads the content id, its type and a title from the
 * launching Intent, shows eight reasons as a single-choice list and submits the chosen reason
 * through NetManager.report. Tapping a reason row stores that reason's fixed text in reason,
 * clears every mark through resetView, then marks the tapped row. Only the eighth row reveals the
 * free-text box. The submit handler takes the typed text when that box is showing, refuses an
 * empty reason, and doReport shows a loading view until the network callback closes it on the UI
 * thread.
 */
package com.jalrirel.xms.ui.home;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.R;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.view.LoadingView;

/**
 * 举报Activity
 * 
 */
public class ActivityReport extends ActivityBase {
	private TextView titleTv;
	private ImageView img1, img2, img3, img4, img5, img6, img7, img8;// 图片，选中和未选中
	private LinearLayout imgLayout1, imgLayout2, imgLayout3, imgLayout4, imgLayout5, imgLayout6, imgLayout7, imgLayout8;// 布局，监听点击器；
	private EditText reasonEt;// 理由编辑框
	private Button submitBtn;// 提交按钮
	private String tipoff_id;// 被举报内容的id
	private int type;// 被举报内容的类型
	private String reportTitle;
	private String reason;// 理由

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All three extras come from the launching Intent; type falls back to 0 when no "type"
		// extra was passed.
		tipoff_id = getIntent().getStringExtra("tipoff_id");
		type = getIntent().getIntExtra("type", 0);
		reportTitle = getIntent().getStringExtra("reportTitle");
		// A missing id finishes before setContentView, and the return stops initView and
		// initListener from running, so no view field is ever looked up on this path.
		if (StringUtils.isEmpty(tipoff_id)) {
			showToast("数据出错~");
			finish();
			return;
		}
		setContentView(R.layout.activity_report);
		initView();
		initListener();
	}

	private void initView() {
		titleTv = (TextView) findViewById(R.id.aty_report_title);
		titleTv.setText(reportTitle);
		img1 = (ImageView) findViewById(R.id.aty_report_img1);
		img2 = (ImageView) findViewById(R.id.aty_report_img2);
		img3 = (ImageView) findViewById(R.id.aty_report_img3);
		img4 = (ImageView) findViewById(R.id.aty_report_img4);
		img5 = (ImageView) findViewById(R.id.aty_report_img5);
		img6 = (ImageView) findViewById(R.id.aty_report_img6);
		img7 = (ImageView) findViewById(R.id.aty_report_img7);
		img8 = (ImageView) findViewById(R.id.aty_report_img8);
		imgLayout1 = (LinearLayout) findViewById(R.id.aty_report_img_layout1);
		imgLayout2 = (LinearLayout) findViewById(R.id.aty_report_img_layout2);
		imgLayout3 = (LinearLayout) findViewById(R.id.aty_report_img_layout3);
		imgLayout4 = (LinearLayout) findViewById(R.id.aty_report_img_layout4);
		imgLayout5 = (LinearLayout) findViewById(R.id.aty_report_img_layout5);
		imgLayout6 = (LinearLayout) findViewById(R.id.aty_report_img_layout6);
		imgLayout7 = (LinearLayout) findViewById(R.id.aty_report_img_layout7);
		imgLayout8 = (LinearLayout) findViewById(R.id.aty_report_img_layout8);
		reasonEt = (EditText) findViewById(R.id.aty_report_reason);
		submitBtn = (Button) findViewById(R.id.aty_report_submit);
	}

	// 重置View
	private void resetView() {
		// Puts all eight rows back to unmarked and hides the text box, so at most one row shows
		// tag_yes and the box is only visible after the eighth row is chosen.
		img1.setImageResource(R.drawable.tag_no);
		img2.setImageResource(R.drawable.tag_no);
		img3.setImageResource(R.drawable.tag_no);
		img4.setImageResource(R.drawable.tag_no);
		img5.setImageResource(R.drawable.tag_no);
		img6.setImageResource(R.drawable.tag_no);
		img7.setImageResource(R.drawable.tag_no);
		img8.setImageResource(R.drawable.tag_no);
		reasonEt.setVisibility(View.GONE);
	}

	private void initListener() {
		findViewById(R.id.header_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		imgLayout1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// reason is set and resetView runs before the tapped row is marked; marking first
				// would let resetView clear it again.
				reason = "垃圾信息";
				resetView();
				img1.setImageResource(R.drawable.tag_yes);
			}
		});
		imgLayout2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reason = "不实信息";
				resetView();
				img2.setImageResource(R.drawable.tag_yes);
			}
		});
		imgLayout3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reason = "有害信息";
				resetView();
				img3.setImageResource(R.drawable.tag_yes);
			}
		});
		imgLayout4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reason = "违法信息";
				resetView();
				img4.setImageResource(R.drawable.tag_yes);
			}
		});
		imgLayout5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reason = "淫秽色情";
				resetView();
				img5.setImageResource(R.drawable.tag_yes);
			}
		});
		imgLayout6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reason = "侮辱谩骂";
				resetView();
				img6.setImageResource(R.drawable.tag_yes);
			}
		});
		imgLayout7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reason = "违规有奖活动";
				resetView();
				img7.setImageResource(R.drawable.tag_yes);
			}
		});
		imgLayout8.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reason = "其他";
				resetView();
				img8.setImageResource(R.drawable.tag_yes);
				// Made visible after resetView, because resetView hides the box.
				reasonEt.setVisibility(View.VISIBLE);
			}
		});
		submitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// isShown is true only while the box is visible, which follows from choosing the
				// eighth row, and the typed text then replaces "其他". For example, choosing it and
				// typing only spaces trims to "", which the empty check below rejects.
				if (reasonEt.isShown()) {// 其他
					reason = reasonEt.getText().toString().trim();
				}
				if (StringUtils.isEmpty(reason)) {
					showToast("请选择或输入举报原因");
					return;
				}
				// The screen's own fields are passed, so the request carries the id and type from
				// the Intent with the reason chosen at this moment.
				doReport(tipoff_id, reason, type);
			}
		});
	}

	/**
	 * 提交举报
	 * 
	 * @param tipoff_id
	 * @param reason
	 * @param type
	 */
	private void doReport(String tipoff_id, String reason, int type) {
		// Shown before the request starts; both callback paths dismiss it.
		LoadingView.show(ActivityReport.this);
		NetManager.report(tipoff_id, reason, type, new NetManager.Callback() {
			@Override
			public void onSuccess(String json) {
				// runOnUiThread makes the dismiss, the toast and finish run on the main thread,
				// whichever thread delivers the callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LoadingView.dismiss();
						showToast("举报成功，我们将尽快处理");
						// The screen closes only on success; on failure it stays open so the user
						// can submit again.
						finish();
					}
				});
			}

			@Override
			public void onFail(final int resultCode, final String msg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LoadingView.dismiss();
						// An empty server message gets a generic toast; otherwise the message is
						// logged with its result code and shown to the user.
						if (StringUtils.isEmpty(msg)) {
							Toast.makeText(ActivityReport.this, "操作失败! ", Toast.LENGTH_SHORT).show();
						} else {
							LogUtils.e("xms", msg + "：" + resultCode);
							Toast.makeText(ActivityReport.this, msg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
}
