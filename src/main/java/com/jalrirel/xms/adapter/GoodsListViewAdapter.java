/*
 * Shows goods two per row, each half in its own layout with title, praise count, discounted price,
 * struck-through original price, a praise icon and a cover that opens ActivityGoodsDetail with the
 * item's id. Row count and cover size follow the same formulas as the gift list. Each half is
 * filled only when its index exists in the list; otherwise it is hidden, the left half with GONE
 * and the right with INVISIBLE. Rows are recycled through a ViewHolder in the view's tag, so each
 * bind sets the shown half's texts, icon, image and listener again.
 */
package com.jalrirel.xms.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.model.GoodsItem;
import com.jalrirel.xms.tools.DensityTool;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.mall.ActivityGoodsDetail;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * 好货推荐商品页面的适配器
 */
public class GoodsListViewAdapter extends BaseAdapter {

    private ArrayList<GoodsItem> list;
    private Activity context;
    private LinearLayout.LayoutParams params;

    public GoodsListViewAdapter(Activity context, ArrayList<GoodsItem> list) {
        this.context = context;
        this.list = list;
        // Same sizing as the gift list: with a 1080-pixel screen and a dipTopx result of 210, each
        // cover is 435 wide and 435 * 6 / 5 = 522 high.
        int width = (DensityTool.getScreenWidth(context) - DensityTool.dipTopx(context, 70)) / 2;
        params = new LinearLayout.LayoutParams(width, width*6/5);
    }

    @Override
    public int getCount() {
        // Two goods per row, rounded up: 5 goods give 3 rows.
        return (list.size() + 1) / 2;
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed; callers index the list by 2i or 2i+1.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.goods_item, null);
            holder = new ViewHolder();
            holder.layout1 = (LinearLayout) view.findViewById(R.id.goods_item_layout1);
            holder.layout2 = (LinearLayout) view.findViewById(R.id.goods_item_layout2);
            holder.cover1 = (ImageView) view.findViewById(R.id.goods_item_cover1);
            holder.cover2 = (ImageView) view.findViewById(R.id.goods_item_cover2);
            holder.praiseImg1 = (ImageView) view.findViewById(R.id.goods_item_praise_img1);
            holder.praiseImg2 = (ImageView) view.findViewById(R.id.goods_item_praise_img2);
            holder.titleTv1 = (TextView) view.findViewById(R.id.goods_item_title1);
            holder.titleTv2 = (TextView) view.findViewById(R.id.goods_item_title2);
            holder.disPriceTv1 = (TextView) view.findViewById(R.id.goods_item_dis_price1);
            holder.disPriceTv2 = (TextView) view.findViewById(R.id.goods_item_dis_price2);
            holder.oriPriceTv1 = (TextView) view.findViewById(R.id.goods_item_ori_price1);
            holder.oriPriceTv2 = (TextView) view.findViewById(R.id.goods_item_ori_price2);
            holder.praiseNumTv1 = (TextView) view.findViewById(R.id.goods_item_praise_num1);
            holder.praiseNumTv2 = (TextView) view.findViewById(R.id.goods_item_praise_num2);

            // Applied once at inflation; recycled rows keep these sizes.
            holder.cover1.setLayoutParams(params);
            holder.cover2.setLayoutParams(params);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        int size = list.size();
        // For any row below getCount, 2i is below the list size (5 items: rows 0 to 2 use indexes
        // 0, 2, 4), so the GONE branch is reached only for a position beyond the count.
        if (size > i * 2 + 0) {
            holder.layout1.setVisibility(View.VISIBLE);
            final GoodsItem goodsItem1 = list.get(i * 2 + 0);
            holder.titleTv1.setText(goodsItem1.getTitle());
            // The praise count is shown with a text suffix appended.
            holder.praiseNumTv1.setText(goodsItem1.getPraiseCount() + "人觉得很赞");
            // Concatenation yields a String, so the value is never read as a string resource id.
            holder.disPriceTv1.setText(goodsItem1.getDisPrice() + "");
            // The original price is prefixed with a currency sign and struck through just below.
            holder.oriPriceTv1.setText("￥" + goodsItem1.getOriPrice());
            // setFlags replaces every paint flag, including anti-aliasing, which is why the next
            // line turns it back on.
            holder.oriPriceTv1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.oriPriceTv1.getPaint().setAntiAlias(true);//去掉锯齿
            // Only an isPraise value of 1 picks tag_heart5; 0 and every other value pick
            // tag_heart3.
            if (goodsItem1.getIsPraise() == 1) {
                holder.praiseImg1.setImageResource(R.drawable.tag_heart5);
            } else {
                holder.praiseImg1.setImageResource(R.drawable.tag_heart3);
            }

            // A load exception is logged and the rest of the row is still shown.
            try {
                Picasso.with(context).load(StringUtils.toUtf8String(goodsItem1.getCover())).into(holder.cover1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Set again on every bind so a recycled cover opens the goods item it now shows.
            holder.cover1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityGoodsDetail.class);
                    intent.putExtra("goodsId", goodsItem1.getId());
                    context.startActivity(intent);
                }
            });
        } else {
            holder.layout1.setVisibility(View.GONE);
        }

        size = list.size();
        // The right half exists only if index 2i + 1 is in the list: with 5 items, row 2 gives 5,
        // which is not below 5, so that half is hidden.
        if (size > i * 2 + 1) {
            holder.layout2.setVisibility(View.VISIBLE);
            final GoodsItem goodsItem2 = list.get(i * 2 + 1);
            holder.titleTv2.setText(goodsItem2.getTitle());
            holder.praiseNumTv2.setText(goodsItem2.getPraiseCount() + "人觉得很赞");
            holder.disPriceTv2.setText(goodsItem2.getDisPrice() + "");
            holder.oriPriceTv2.setText("￥" + goodsItem2.getOriPrice());
            holder.oriPriceTv2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.oriPriceTv2.getPaint().setAntiAlias(true);//去掉锯齿
            if (goodsItem2.getIsPraise() == 1) {
                holder.praiseImg2.setImageResource(R.drawable.tag_heart5);
            } else {
                holder.praiseImg2.setImageResource(R.drawable.tag_heart3);
            }

            try {
                Picasso.with(context).load(StringUtils.toUtf8String(goodsItem2.getCover())).into(holder.cover2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.cover2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityGoodsDetail.class);
                    intent.putExtra("goodsId", goodsItem2.getId());
                    context.startActivity(intent);
                }
            });
        } else {
            // INVISIBLE keeps the right half's space in the row, unlike the GONE used for the left
            // half.
            holder.layout2.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Holds both halves' views so a recycled row skips the lookups.
     */
    class ViewHolder {
        private LinearLayout layout1, layout2;
        private ImageView cover1, cover2, praiseImg1, praiseImg2;
        private TextView titleTv1, titleTv2, disPriceTv1, disPriceTv2, oriPriceTv1, oriPriceTv2, praiseNumTv1, praiseNumTv2;
    }
}
