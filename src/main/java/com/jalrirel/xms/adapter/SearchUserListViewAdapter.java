/*
 * Binds user search results to reusable rows showing a nickname, an avatar, a level badge and a
 * sex icon. getView looks the holder up in the row's tag and fills its views from the entry at
 * that position. The list is read live on every call, so it must not be null.
 */
package com.jalrirel.xms.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.model.UserInfoItem;
import com.jalrirel.xms.tools.StringUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchUserListViewAdapter extends BaseAdapter {

	private Activity context;
	private ArrayList<UserInfoItem> list;

	public SearchUserListViewAdapter(Activity context,
			ArrayList<UserInfoItem> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// There is one row per user, so positions map directly to list indexes.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(
					R.layout.attention_and_fans_item, null);

			holder = new ViewHolder();
			holder.name = (TextView) convertView
					.findViewById(R.id.attention_and_fans_item_nickname);
			holder.headImg = (ImageView) convertView
					.findViewById(R.id.attention_and_fans_item_headimg);
			holder.gradeImg = (ImageView) convertView
					.findViewById(R.id.attention_and_fans_item_grade);
			holder.sexImg = (ImageView) convertView
					.findViewById(R.id.attention_and_fans_item_sex);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		UserInfoItem item = list.get(position);

		holder.name.setText(item.getNickName());

		// Levels 1 to 10 get matching badges; 0, negative values and anything above 10 fall back
		// to the level 1 badge.
		switch (item.getLevel()) {
		case 1:
			holder.gradeImg.setImageResource(R.drawable.tag_grade1);
			break;
		case 2:
			holder.gradeImg.setImageResource(R.drawable.tag_grade2);
			break;
		case 3:
			holder.gradeImg.setImageResource(R.drawable.tag_grade3);
			break;
		case 4:
			holder.gradeImg.setImageResource(R.drawable.tag_grade4);
			break;
		case 5:
			holder.gradeImg.setImageResource(R.drawable.tag_grade5);
			break;
		case 6:
			holder.gradeImg.setImageResource(R.drawable.tag_grade6);
			break;
		case 7:
			holder.gradeImg.setImageResource(R.drawable.tag_grade7);
			break;
		case 8:
			holder.gradeImg.setImageResource(R.drawable.tag_grade8);
			break;
		case 9:
			holder.gradeImg.setImageResource(R.drawable.tag_grade9);
			break;
		case 10:
			holder.gradeImg.setImageResource(R.drawable.tag_grade10);
			break;
		default:
			holder.gradeImg.setImageResource(R.drawable.tag_grade1);
			break;
		}

		// Only 0 shows the girl icon; every other value shows the boy icon.
		if (item.getSex() == 0) {
			holder.sexImg.setImageResource(R.drawable.tag_girl1);
		} else {
			holder.sexImg.setImageResource(R.drawable.tag_boy1);
		}

		try {
			// An empty avatar URL sets the default head directly with no network call. Otherwise
			// Picasso loads the URL after StringUtils.toUtf8String and uses the default head if
			// the load fails.
			if (StringUtils.isEmpty(item.getAvatarUrl())) {
				holder.headImg.setImageResource(R.drawable.head_default);
			} else {
				Picasso.with(context)
						.load(StringUtils.toUtf8String(item.getAvatarUrl()))
						.error(R.drawable.head_default).into(holder.headImg);
			}
		} catch (Exception e) {
			// Exceptions thrown while starting the load are only printed, and the row is still
			// returned.
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Kept in the row's tag so that findViewById runs only once for each inflated row.
	 */
	private class ViewHolder {
		TextView name;
		ImageView headImg;
		ImageView gradeImg;
		ImageView sexImg;
	}
}
