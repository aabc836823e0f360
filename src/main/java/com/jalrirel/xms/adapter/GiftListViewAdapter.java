/*
 * Shows gifts two per row: getCount turns the list size into a row count, and getView maps row i
 * to list items 2i and 2i+1, fills each half with cover, title, price, stock and end date, and
 * makes each cover open ActivityGiftInfo with that gift's id. The cover size is computed once in
 * the constructor, and that single LayoutParams object is applied to both covers of every row
 * inflated. Rows are recycled through a ViewHolder stored in the view's tag, so every text, image
 * and listener is set again on each bind.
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

/**
 * 送礼物的适配器
 */
public class GiftListViewAdapter extends BaseAdapter {

    /**
     * The gifts in display order; getCount and getView read it on every call, so its size drives
     * the row count.
     */
    private ArrayList<GiftItem> list;
    /**
     * Used for inflating rows, for Picasso and for starting ActivityGiftInfo.
     */
    private Activity context;
    /**
     * One shared size object handed to both cover images of every inflated row.
     */
    private LinearLayout.LayoutParams params;

    public GiftListViewAdapter(Activity context, ArrayList<GiftItem> list) {
        this.context = context;
        this.list = list;
        // Half of what remains after subtracting DensityTool.dipTopx(context, 70) from the screen
        // width: a 1080-pixel screen with a result of 210 gives (1080 - 210) / 2 = 435.
        int width = (DensityTool.getScreenWidth(context) - DensityTool.dipTopx(context, 70)) / 2;
        // Height is six fifths of the width, multiplied before dividing so less is lost to integer
        // division: 435 * 6 / 5 = 522.
        params = new LinearLayout.LayoutParams(width, width*6/5);
    }

    @Override
    public int getCount() {
        // Each row holds two gifts, rounded up so an odd last gift gets a row of its own: 5 gifts
        // give 3 rows.
        return (list.size() + 1) / 2;
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed; code that needs a gift must index the list with 2i or 2i+1
        // itself.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id, so ids cover rows, not gifts.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // Inflation and the view lookups run only for a new row; a recycled view skips all of
        // this.
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.gift_item, null);
            holder = new ViewHolder();
            holder.cover1 = (ImageView) view.findViewById(R.id.gift_item_cover1);
            holder.cover2 = (ImageView) view.findViewById(R.id.gift_item_cover2);
            holder.titleTv1 = (TextView) view.findViewById(R.id.gift_item_title1);
            holder.titleTv2 = (TextView) view.findViewById(R.id.gift_item_title2);
            holder.priceTv1 = (TextView) view.findViewById(R.id.gift_item_price1);
            holder.priceTv2 = (TextView) view.findViewById(R.id.gift_item_price2);
            holder.remainTv1 = (TextView) view.findViewById(R.id.gift_item_remain_num1);
            holder.remainTv2 = (TextView) view.findViewById(R.id.gift_item_remain_num2);
            holder.endDateTv1 = (TextView) view.findViewById(R.id.gift_item_end_date1);
            holder.endDateTv2 = (TextView) view.findViewById(R.id.gift_item_end_date2);

            // Sizes are applied only at inflation; recycled rows keep them.
            holder.cover1.setLayoutParams(params);
            holder.cover2.setLayoutParams(params);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Row i shows items 2i and 2i+1; on the last row of an odd list the right cell is hidden.
        final GiftItem giftItem1 = list.get(i * 2 + 0);
        // On the last row of an odd list the left gift is reused for the right half only so the
        // setters below have data; that half is hidden on the next line.
        final GiftItem giftItem2 = i * 2 + 1 < list.size() ? list.get(i * 2 + 1) : giftItem1;
        ((View) holder.cover2.getParent()).setVisibility(i * 2 + 1 < list.size() ? View.VISIBLE : View.INVISIBLE);

        holder.titleTv1.setText(giftItem1.getTitle());
        holder.titleTv2.setText(giftItem2.getTitle());

        // Concatenating with an empty string makes a String, so setText takes it as text and never
        // as a string resource id.
        holder.priceTv1.setText(giftItem1.getPrice() + "");
        holder.priceTv2.setText(giftItem2.getPrice() + "");

        holder.remainTv1.setText(giftItem1.getStock() + "");
        holder.remainTv2.setText(giftItem2.getStock() + "");

        // The end date is parsed to a long and formatted again as yyyy-MM-dd after the label.
        holder.endDateTv1.setText("结束时间：" + StringUtils.getDateFromLong(StringUtils.getLongFromDate(giftItem1.getEndDt()), "yyyy-MM-dd"));
        holder.endDateTv2.setText("结束时间：" + StringUtils.getDateFromLong(StringUtils.getLongFromDate(giftItem2.getEndDt()), "yyyy-MM-dd"));

        // Both loads share one try, so an exception from the first skips the second; it is logged
        // and the row is still returned.
        try {
            Picasso.with(context).load(StringUtils.toUtf8String(giftItem1.getCover())).into(holder.cover1);
            Picasso.with(context).load(StringUtils.toUtf8String(giftItem2.getCover())).into(holder.cover2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Listeners are replaced on every bind so a recycled cover opens the gift it now shows,
        // captured through the final local.
        holder.cover1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivityGiftInfo.class);
                intent.putExtra("giftId", giftItem1.getId());
                context.startActivity(intent);
            }
        });

        holder.cover2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivityGiftInfo.class);
                intent.putExtra("giftId", giftItem2.getId());
                context.startActivity(intent);
            }
        });

        return view;
    }

    class ViewHolder {
        private ImageView cover1, cover2;
        private TextView titleTv1, titleTv2, priceTv1, priceTv2, remainTv1, remainTv2, endDateTv1, endDateTv2;
    }
}
