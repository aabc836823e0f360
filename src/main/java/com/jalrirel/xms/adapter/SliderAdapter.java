/*
 * Feeds a banner slider in which each page shows an ad image, its title and a current/total
 * counter. Tapping the image routes by ad type to an article screen, a goods screen, an in-app
 * link page, or a toast for a link that does not match the URL pattern. The click handler reads
 * the list again at tap time using the bound position, so it acts on whatever entry is at that
 * index when tapped.
 */
package com.jalrirel.xms.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.R;
import com.jalrirel.xms.model.AdvertItem;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.home.ActivityAdLink;
import com.jalrirel.xms.ui.home.ActivityArticleDetail;
import com.jalrirel.xms.ui.mall.ActivityGoodsDetail;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.regex.Pattern;

public class SliderAdapter extends BaseAdapter {
	private Context mContext;
	private List<AdvertItem> mSliderInfos;
	private LayoutInflater mLayoutInflater;

	public SliderAdapter(Context ctx, List<AdvertItem> data) {
		mContext = ctx;
		mSliderInfos = data;
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no page is requested and bindData never reads the null
		// list.
		if (mSliderInfos == null) {
			return 0;
		}
		return mSliderInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every page reports id 0, so ids cannot tell pages apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A view with no holder tag is inflated afresh instead of being cast, so bindData never
		// gets a null holder.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mLayoutInflater.inflate(R.layout.common_slider_layout_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		bindData(position, holder);
		return convertView;
	}

	private void bindData(final int position, ViewHolder holder) {

		AdvertItem item = mSliderInfos.get(position);

		// For a null entry nothing is bound, and the view keeps whatever an earlier bind set.
		if (item != null) {

			holder.textview.setText(item.getAdTitle());
			// Positions are zero-based, so with four ads the first page reads 1/4 and the last
			// reads 4/4.
			holder.mCurrentIndexTv.setText(position + 1 + "/" + getCount());
			try {
				Picasso.with(mContext)
						.load(StringUtils.toUtf8String(item.getAdImgUrl()))
						.into(holder.imageView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Ad type: 1/2 = article (mixed or not), 3 = goods, otherwise an external link
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The ad type is trimmed before comparing, so " 1 " counts as type 1; it must
					// not be null when clicked, so the placeholder ads carry an empty type.
					if ("1".equals(mSliderInfos.get(position).getAdType()
							.trim())) {
						Intent intent = new Intent(mContext,
								ActivityArticleDetail.class);
						intent.putExtra("articleId", mSliderInfos
								.get(position).getAdUrl());
						// Type 1 sends isMix 1 and type 2 sends isMix 0; both pass the ad URL
						// field as the article id.
						intent.putExtra("isMix", 1);
						mContext.startActivity(intent);
					} else if ("2".equals(mSliderInfos.get(position)
							.getAdType().trim())) {
						Intent intent = new Intent(mContext,
								ActivityArticleDetail.class);
						intent.putExtra("articleId", mSliderInfos
								.get(position).getAdUrl());
						intent.putExtra("isMix", 0);
						mContext.startActivity(intent);
					} else if ("3".equals(mSliderInfos.get(position)
							.getAdType().trim())) {
						Intent intent = new Intent(mContext,
								ActivityGoodsDetail.class);
						intent.putExtra("goodsId", mSliderInfos.get(position)
								.getAdUrl());
						mContext.startActivity(intent);
					} else {

						String link = mSliderInfos.get(position).getAdUrl();

						// An empty link does nothing on tap, and no toast is shown.
						if (!StringUtils.isEmpty(link)) {

							String regex = "https?://(([a-zA-Z0-9]|-){1,}\\.){1,}[a-zA-Z0-9]{1,}-*";
							Pattern pattern = Pattern.compile(regex);
							if (pattern.matcher(link).find()){
								Intent intent = new Intent(mContext,
										ActivityAdLink.class);
								intent.putExtra("link", link);
								intent.putExtra("title", mSliderInfos.get(position).getAdTitle());
								mContext.startActivity(intent);
							}else{
								Toast.makeText(mContext, "广告链接不可用~", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
		}
	}

	private class ViewHolder {
		public ImageView imageView;
		public TextView textview;
		public TextView mCurrentIndexTv;

		public ViewHolder(View view) {
			imageView = (ImageView) view
					.findViewById(R.id.common_slider_imageview);
			textview = (TextView) view.findViewById(R.id.common_slider_textview);
			mCurrentIndexTv = (TextView) view
					.findViewById(R.id.current_index_tv);
		}
	}
}
