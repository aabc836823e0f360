/*
 * Shows image addresses in a grid: a single image is shown at its own size with its bounds
 * adjusted to keep its shape, while several images become equal squares sized to fit three across.
 * The cell count is capped at SysConfig.NUM_MAX, and each cell loads its address through Picasso
 * with the same drawable as placeholder and error image. Size and adjust mode are chosen from the
 * array length at construction and inflation, so they stay fixed for this adapter's array.
 */
package com.jalrirel.xms.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.tools.DensityTool;
import com.jalrirel.xms.tools.StringUtils;
import com.squareup.picasso.Picasso;

/**
 * 图片展示的九宫格适配器
 */
public class ImgGridViewAdapter extends BaseAdapter {

    private Activity context;
    private LayoutInflater inflater;
    private LinearLayout.LayoutParams params;
    /**
     * Image addresses; each is passed through StringUtils.toUtf8String before loading.
     */
    private String[] imgArray;

    public ImgGridViewAdapter(Activity context, String[] imgArray) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imgArray = imgArray;
        // A lone image wraps its content; more than one shares the square size below.
        if (imgArray.length == 1) {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            // With a 1080-pixel screen and a dipTopx result of 306: (1080 - 306) / 3 = 258, giving
            // 258 by 258 cells.
            int width = (DensityTool.getScreenWidth(context) - DensityTool.dipTopx(context, 102)) / 3;
            params = new LinearLayout.LayoutParams(width, width);
        }
    }

    @Override
    public int getCount() {
        // The count is the smaller of the array length and SysConfig.NUM_MAX, so addresses past
        // the cap are never shown.
        if (imgArray.length >= SysConfig.NUM_MAX) {
            return SysConfig.NUM_MAX;
        }
        return imgArray.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every cell reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // Passing the parent with false lets the layout's own size attributes resolve against
            // the grid without adding the view to it here.
            convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) convertView
                    .findViewById(R.id.item_grida_image);

            // Adjusting bounds lets a lone wrap-content image keep its aspect ratio; fixed squares
            // have it turned off.
            if (imgArray.length == 1) {
                viewHolder.image.setAdjustViewBounds(true);
            } else {
                viewHolder.image.setAdjustViewBounds(false);
            }
            viewHolder.image.setLayoutParams(params);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // default13 shows while loading and again if the load fails; an exception thrown here is
        // logged and the cell is still returned.
        try {
            Picasso.with(context).load(StringUtils.toUtf8String(imgArray[position]))
                    .placeholder(R.drawable.default13)
                    .error(R.drawable.default13).into(viewHolder.image);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    public class ViewHolder {
        public ImageView image;
    }
}
