/*
 * Pages full screen through the shared Bimp.tempSelectBitmap list, starting at the "ID" position,
 * with a "current/total" title. The adapter reads the list live for its count and each page.
 * Deleting the current entry and notifying the adapter rebuilds every page, and emptying the list
 * closes the screen. An empty list on entry closes it at once.
 */
package com.jalrirel.xms.ui.imgs;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.ui.imgs.util.Bimp;
import com.jalrirel.xms.ui.imgs.zoom.PhotoView;
import com.jalrirel.xms.ui.imgs.zoom.ViewPagerFixed;

/**
 * 预览已选图片（Bimp.tempSelectBitmap），从 "ID" 开始；可删除当前图片，删完即关闭
 */
public class ActivityGallery extends ActivityBase {
    private ViewPagerFixed pager;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_gallery);
        // Closes before any view is looked up, so nothing below runs on an empty list.
        if (Bimp.tempSelectBitmap.isEmpty()) {
            finish();
            return;
        }
        title = (TextView) findViewById(R.id.header_title);
        pager = (ViewPagerFixed) findViewById(R.id.aty_gallery_viewpagerfixed);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Read live, so a removal shows up once notifyDataSetChanged is called.
                return Bimp.tempSelectBitmap.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                PhotoView photoView = new PhotoView(ActivityGallery.this);
                photoView.setBackgroundColor(Color.BLACK);
                // Shows the bitmap the item already holds; no file is decoded here.
                photoView.setImageBitmap(Bimp.tempSelectBitmap.get(position).getBitmap());
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return photoView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // 删除后全部重建
                return POSITION_NONE;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle();
            }
        });
        // ViewPager clamps an "ID" past the end to the last page; a missing extra starts at 0.
        pager.setCurrentItem(getIntent().getIntExtra("ID", 0));
        // Sets the title once here, because the page-change listener may not fire for the first
        // page.
        showTitle();

        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.aty_gallery_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the entry at the current index; after the refresh the pager keeps that
                // index, clamped to the last page if the last one was removed.
                Bimp.tempSelectBitmap.remove(pager.getCurrentItem());
                if (Bimp.tempSelectBitmap.isEmpty()) {
                    finish();
                    return;
                }
                pager.getAdapter().notifyDataSetChanged();
                showTitle();
            }
        });
    }

    private void showTitle() {
        // The index is zero-based, so the first page shows "1/N".
        title.setText((pager.getCurrentItem() + 1) + "/" + Bimp.tempSelectBitmap.size());
    }
}
