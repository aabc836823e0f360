/*
 * Shows a user's gifts in a grid of two per ListView row. getView fills a recycled row's left half
 * from entry 2n and its right half from entry 2n+1, and tapping a cover opens ActivityGiftInfo
 * with that gift's id. The cover size is computed once in the constructor and applied only to
 * newly inflated rows. The list is kept by reference and read on each getView.
 */
package com.jalrirel.xms.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.model.GiftItem;
import com.jalrirel.xms.tools.DensityTool;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.user.ActivityGiftInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MyGiftListViewAdapter extends BaseAdapter {

	private Activity context;
	private ArrayList<GiftItem> list;

	private LinearLayout.LayoutParams params;

	public MyGiftListViewAdapter(Activity context, ArrayList<GiftItem> list) {
		this.context = context;
		this.list = list;

		// Each cover gets half the screen width left after the 70 margin, with a 6:5 height, and
		// integer division drops fractions. For example, if getScreenWidth gives 1080 and dipTopx
		// gives 210, each cover is 435 by 522 pixels.
		int width = (DensityTool.getScreenWidth(context) - DensityTool.dipTopx(
				context, 70)) / 2;
		params = new LinearLayout.LayoutParams(width, width * 6 / 5);
	}

	// Each row shows two gifts side by side
	@Override
	public int getCount() {
		// Rounds up so a lone last gift still gets a row: 5 gifts give (5+1)/2 = 3 rows, 4 gifts
		// give 2, and an empty list gives 0.
		return (list.size() + 1) / 2;
	}

	@Override
	public Object getItem(int position) {
		// A row holds two gifts, so no single item is returned; code that needs a gift must read
		// the list at 2*position or 2*position+1.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {

			convertView = context.getLayoutInflater().inflate(
					R.layout.my_gift_item, null);

			holder = new ViewHolder();
			holder.layout1 = (LinearLayout) convertView
					.findViewById(R.id.my_gift_item_layout1);
			holder.layout2 = (LinearLayout) convertView
					.findViewById(R.id.my_gift_item_layout2);

			holder.cover1 = (ImageView) convertView
					.findViewById(R.id.my_gift_item_cover1);
			holder.cover2 = (ImageView) convertView
					.findViewById(R.id.my_gift_item_cover2);

			holder.scoreTv1 = (TextView) convertView
					.findViewById(R.id.my_gift_item_score1);
			holder.scoreTv2 = (TextView) convertView
					.findViewById(R.id.my_gift_item_score2);

			holder.statusTv1 = (TextView) convertView
					.findViewById(R.id.my_gift_item_status1);
			holder.statusTv2 = (TextView) convertView
					.findViewById(R.id.my_gift_item_status2);

			holder.cover1.setLayoutParams(params);
			holder.cover2.setLayoutParams(params);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		int size = list.size();
		// Row n covers gifts 2n and 2n+1, so row 2 shows gifts 4 and 5.
		final int index = position * 2;

		if (size > index + 0) {

			holder.layout1.setVisibility(View.VISIBLE);

			final GiftItem leftItem = list.get(index + 0);
			holder.scoreTv1.setText(leftItem.getPrice() + "");
			// Status 0 and status 1 each have their own text; any other value shows the failure
			// text.
			holder.statusTv1
					.setText(leftItem.getStatus() == 0 ? "申请处理中" : leftItem
							.getStatus() == 1 ? "申请成功" : "申请失败");
			// A load that throws is only printed, so a recycled cover can keep the previous gift's
			// picture.
			try {
				Picasso.with(context)
						.load(StringUtils.toUtf8String(leftItem.getCover()))
						.into(holder.cover1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The listener is set again on every bind so that a recycled row opens the gift it now
			// shows.
			holder.cover1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ActivityGiftInfo.class);
					intent.putExtra("giftId", leftItem.getId());
					context.startActivity(intent);
				}
			});
		} else {
			holder.layout1.setVisibility(View.GONE);
		}

		if (list.size() > index + 1) {

			holder.layout2.setVisibility(View.VISIBLE);
			final GiftItem rightItem = list.get(index + 1);
			holder.scoreTv2.setText(rightItem.getPrice() + "");
			holder.statusTv2
					.setText(rightItem.getStatus() == 0 ? "申请处理中" : rightItem
							.getStatus() == 1 ? "申请成功" : "申请失败");
			try {
				Picasso.with(context)
						.load(StringUtils.toUtf8String(rightItem.getCover()))
						.into(holder.cover2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			holder.cover2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ActivityGiftInfo.class);
					intent.putExtra("giftId", rightItem.getId());
					context.startActivity(intent);
				}
			});
		} else {
			// Hiding this half is needed because a recycled row may still show an earlier gift
			// here; with 5 gifts, row 2 has no right half.
			holder.layout2.setVisibility(View.GONE);
		}

		return convertView;
	}

	class ViewHolder {
		private LinearLayout layout1, layout2;
		private TextView scoreTv1, scoreTv2;
		private TextView statusTv1, statusTv2;
		private ImageView cover1, cover2;
	}
}
