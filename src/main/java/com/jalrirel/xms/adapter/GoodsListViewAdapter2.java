/*
 * Shows one goods item per row with a full-width square cover, title, content, praise count and
 * praise icon. Tapping the cover opens ActivityGoodsDetail with the item's id, while tapping the
 * buy text passes the item's openi id to showItemDetailPage, which opens the item through the
 * Alibaba trade SDK and toasts the result. Rows are recycled through a ViewHolder in the view's
 * tag, so texts, image and both listeners are set again on each bind.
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
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.trade.TradeService;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.trade.page.ItemDetailPage;
import com.jalrirel.xms.R;
import com.jalrirel.xms.model.GoodsItem;
import com.jalrirel.xms.tools.DensityTool;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.mall.ActivityGoodsDetail;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * 商品推荐的适配器2
 */
public class GoodsListViewAdapter2 extends BaseAdapter {

    private ArrayList<GoodsItem> list;
    private Activity context;
    private LinearLayout.LayoutParams params;

    public GoodsListViewAdapter2(Activity context, ArrayList<GoodsItem> list) {
        this.context = context;
        this.list = list;
        // Screen width minus DensityTool.dipTopx(context, 20): a 1080-pixel screen with a result
        // of 60 gives 1020.
        int width = DensityTool.getScreenWidth(context) - DensityTool.dipTopx(context, 20);
        // Width and height are equal, so the cover is square, 1020 by 1020 in that example.
        params = new LinearLayout.LayoutParams(width, width);
        // Adds DensityTool.dipTopx(context, 8) above the cover, in the units that call returns.
        params.topMargin = DensityTool.dipTopx(context, 8);
    }

    @Override
    public int getCount() {
        // One row per item, unlike the two-column goods list.
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed; callers read the list by position.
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
            view = context.getLayoutInflater().inflate(R.layout.goods_item2, null);
            holder = new ViewHolder();
            holder.cover = (ImageView) view.findViewById(R.id.goods_item2_cover);
            holder.praiseImg = (ImageView) view.findViewById(R.id.goods_item2_praise_img);
            holder.titleTv = (TextView) view.findViewById(R.id.goods_item2_title);
            holder.contentTv = (TextView) view.findViewById(R.id.goods_item2_content);
            holder.praiseNumTv = (TextView) view.findViewById(R.id.goods_item2_praise_num);
            holder.buyTv = (TextView) view.findViewById(R.id.goods_item2_buy);

            // Applied once at inflation; recycled rows keep size and margin.
            holder.cover.setLayoutParams(params);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final GoodsItem goodsItem = list.get(i);
        holder.titleTv.setText(goodsItem.getTitle());
        holder.contentTv.setText(goodsItem.getContent());
        holder.praiseNumTv.setText(goodsItem.getPraiseCount() + "人觉得很赞");
        // Only an isPraise value of 1 picks tag_heart5; any other value picks tag_heart3.
        if (goodsItem.getIsPraise() == 1) {
            holder.praiseImg.setImageResource(R.drawable.tag_heart5);
        } else {
            holder.praiseImg.setImageResource(R.drawable.tag_heart3);
        }

        // A load exception is logged and the row is still returned with its texts set.
        try {
            Picasso.with(context).load(StringUtils.toUtf8String(goodsItem.getCover())).into(holder.cover);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Listeners are replaced on every bind so a recycled row acts on the item it now shows.
        holder.cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivityGoodsDetail.class);
                intent.putExtra("goodsId", goodsItem.getId());
                context.startActivity(intent);
            }
        });

        // Buying goes through the trade SDK with the openi id, not through ActivityGoodsDetail.
        holder.buyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showItemDetailPage(goodsItem.getOpeniId());
            }
        });
        return view;
    }

    class ViewHolder {
        private ImageView cover, praiseImg;
        private TextView titleTv, contentTv, praiseNumTv, buyTv;
    }


    /**
     * 展示商品详情页面的功能
     */
    public void showItemDetailPage(String openId) {
        LogUtils.e("xms", "打开商品详情");
        // The trade service is fetched from AlibabaSDK on each call.
        TradeService tradeService = AlibabaSDK.getService(TradeService.class);

        // The page is built from the given id with null as its second argument.
        ItemDetailPage detailPage = new ItemDetailPage(openId, null);
        // This local TaokeParams hides the layout params field of the same name inside this
        // method.
        TaokeParams params = new TaokeParams();
        params.pid = "xxxxxx_xxxx_xxx";

        // The adapter's Activity is the context for the page and for both toasts; failure shows
        // the code and message joined with no separator, and only onPaySuccess shows the success
        // toast.
        tradeService.show(detailPage, params, context, null, new TradeProcessCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Toast.makeText(context, "失败 " + code + msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPaySuccess(TradeResult tradeResult) {
                Toast.makeText(context, "成功", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
