/*
 * Binds a list of ArticleItem objects to rows of a list view. Each row shows a praise count, a
 * title, a heart icon that depends on the praise flag, and a cover image loaded with Picasso. Rows
 * are recycled through a view holder. Tapping a row opens the article detail screen for that row's
 * item.
 */
package com.jalrirel.xms.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.model.ArticleItem;
import com.jalrirel.xms.tools.DensityTool;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.home.ActivityArticleDetail;
import com.jalrirel.xms.view.NiceImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ArticleListViewAdapter extends BaseAdapter {
    private Activity context;
    private ArrayList<ArticleItem> list;
    private LinearLayout.LayoutParams params;

    public ArticleListViewAdapter(Activity context, ArrayList<ArticleItem> list) {
        this.context = context;
        this.list = list;
        // The height is one third of the screen width from DensityTool. For a screen 1080 px wide,
        // that is 360 px.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityTool.getScreenWidth(context) / 3);
    }

    @Override
    public int getCount() {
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
        // A new row is inflated and its child views are cached only when there is no row to
        // recycle. Otherwise the cached holder is reused.
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.article_item, null);
            viewHolder = new ViewHolder();
            viewHolder.img = (ImageView) convertView.findViewById(R.id.article_item_imageview);
            viewHolder.imgFrame = (NiceImageView) convertView.findViewById(R.id.article_item_imageview2);
            viewHolder.heartNumTv = (TextView) convertView.findViewById(R.id.article_item_heart_num);
            viewHolder.heartImg = (ImageView) convertView.findViewById(R.id.article_item_heart_img);
            viewHolder.titleTv = (TextView) convertView.findViewById(R.id.article_item_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ArticleItem item = list.get(position);
        // Appending "" turns the int into text. Passing the int directly to setText would treat it
        // as a resource id.
        viewHolder.heartNumTv.setText(item.getPraiseCount() + "");
        viewHolder.titleTv.setText(item.getArtTitle());
        // A praise flag of exactly 1 selects tag_heart5. Any other value, including 0, selects
        // tag_heart3. Both branches set an image, so a recycled row never keeps its old icon.
        if (item.getIsPraise() == 1) {
            viewHolder.heartImg.setImageResource(R.drawable.tag_heart5);
        } else {
            viewHolder.heartImg.setImageResource(R.drawable.tag_heart3);
        }
        try {
            // The cover URL goes through StringUtils.toUtf8String before loading. Any exception
            // from that call or from Picasso is logged, and the row is still returned.
            Picasso.with(context).load(StringUtils.toUtf8String(item.getArtCoverUrl())).into(viewHolder.img);
        }catch (Exception e){
            e.printStackTrace();
        }
        // The listener is set again on every bind, not only when the row is inflated, so a
        // recycled row opens the item for its current position. The final local captured here is
        // that item.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ActivityArticleDetail.class);
                // The detail screen receives the item's id and mix flag under the keys "articleId"
                // and "isMix".
                intent.putExtra("articleId", item.getId());
                intent.putExtra("isMix", item.getIsMix());
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    private class ViewHolder {
        ImageView img;
        NiceImageView imgFrame;
        TextView heartNumTv;
        ImageView heartImg;
        TextView titleTv;

    }
}
