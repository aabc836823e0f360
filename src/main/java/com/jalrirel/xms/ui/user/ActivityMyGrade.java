/*
 * Shows a user's level card, built from a UserInfoItem passed in the intent extra "UserInfoItem":
 * nickname, sex icon, level badge, level name, experience bar and avatar. onCreate reads the extra
 * first and closes the screen if it is missing. Otherwise it inflates the layout, fills the views
 * once in initView and wires the back button. Nothing here reloads the data after the screen
 * opens.
 */
package com.jalrirel.xms.ui.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.model.UserInfoItem;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.view.RoundImageView;
import com.squareup.picasso.Picasso;

public class ActivityMyGrade extends ActivityBase {

	private UserInfoItem myInfo;

	private RoundImageView headImg;// 头像
	private ImageView sexImg;// 性别
	private ImageView gradeImg;// 等级
	private TextView nicknameTv;// 昵称
	private TextView remarkTv;// 等级名称
	private ProgressBar exp;// 升级经验值
	private LinearLayout upgradeLayout;// 升级经验控件集合

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra is read before setContentView, and the return after finish keeps initView from
		// running with no layout and a null myInfo.
		myInfo = (UserInfoItem) getIntent().getSerializableExtra("UserInfoItem");
		if (myInfo == null) {
			showToast("数据出错了~");
			finish();
			return;
		}
		setContentView(R.layout.activity_my_grade);
		initView();
		initListener();
	}

	private void initView() {
		headImg = (RoundImageView) findViewById(R.id.user_head_img);
		sexImg = (ImageView) findViewById(R.id.user_sex);
		gradeImg = (ImageView) findViewById(R.id.user_grade);
		nicknameTv = (TextView) findViewById(R.id.user_nickname);
		remarkTv = (TextView) findViewById(R.id.user_remark);
		exp = (ProgressBar) findViewById(R.id.user_exp);
		upgradeLayout = (LinearLayout) findViewById(R.id.user_upgrade_layout);
		// Any exception is only printed: views set before the throw keep their new values, and the
		// rest stay as the layout defined them.
		try {
			sexImg.setVisibility(View.VISIBLE);
			gradeImg.setVisibility(View.VISIBLE);
			remarkTv.setVisibility(View.VISIBLE);
			upgradeLayout.setVisibility(View.VISIBLE);
			nicknameTv.setText(myInfo.getNickName());
			remarkTv.setText(StringUtils.getCorrectRemark(myInfo.getLevel()));
			// The bar's maximum comes from the level and its progress is the raw exp; ProgressBar
			// clamps a value above the maximum to a full bar.
			exp.setMax(StringUtils.getCorrectExpMax(myInfo.getLevel()));
			exp.setProgress(myInfo.getExp());
			// Sex 0 shows the girl icon; every other value shows the boy icon.
			if (myInfo.getSex() == 0)
				sexImg.setImageResource(R.drawable.tag_girl1);
			else
				sexImg.setImageResource(R.drawable.tag_boy1);
			// Levels 1 to 10 each have a badge; any other level, including 0 or a negative value,
			// falls back to the level 1 badge.
			switch (myInfo.getLevel()) {
				case 1:
					gradeImg.setImageResource(R.drawable.tag_grade1);
					break;
				case 2:
					gradeImg.setImageResource(R.drawable.tag_grade2);
					break;
				case 3:
					gradeImg.setImageResource(R.drawable.tag_grade3);
					break;
				case 4:
					gradeImg.setImageResource(R.drawable.tag_grade4);
					break;
				case 5:
					gradeImg.setImageResource(R.drawable.tag_grade5);
					break;
				case 6:
					gradeImg.setImageResource(R.drawable.tag_grade6);
					break;
				case 7:
					gradeImg.setImageResource(R.drawable.tag_grade7);
					break;
				case 8:
					gradeImg.setImageResource(R.drawable.tag_grade8);
					break;
				case 9:
					gradeImg.setImageResource(R.drawable.tag_grade9);
					break;
				case 10:
					gradeImg.setImageResource(R.drawable.tag_grade10);
					break;
				default:
					gradeImg.setImageResource(R.drawable.tag_grade1);
			}
			// With an empty URL the default image is set directly; otherwise Picasso shows the
			// same default while loading and when the load fails.
			if (!StringUtils.isEmpty(myInfo.getAvatarUrl())) {// 加载头像
				Picasso.with(this).load(StringUtils.toUtf8String(myInfo.getAvatarUrl())).placeholder(R.drawable.default_avatar_bg).error(R.drawable.default_avatar_bg).into(headImg);
			} else headImg.setImageResource(R.drawable.default_avatar_bg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initListener() {
		findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

}
