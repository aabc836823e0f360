/*
 * Shows a full-screen, swipeable viewer for the image URLs passed in the "list" extra, opening at
 * the index in the "ID" extra. One PhotoView per URL is built up front and loaded by Picasso.
 * MyPageAdapter pages through those views by position. The download button saves the current
 * page's image as a PNG in the download directory and then asks the media scanner to index that
 * directory.
 */
package com.jalrirel.xms.ui.imgs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalrirel.xms.R;
import com.jalrirel.xms.tools.SDTool;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.ui.imgs.zoom.PhotoView;
import com.jalrirel.xms.ui.imgs.zoom.ViewPagerFixed;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ActivityGallery2 extends ActivityBase {
    private ViewPagerFixed pager;
    private MyPageAdapter adapter;
    ArrayList<String> imgList;
    private ArrayList<View> list = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.plugin_camera_gallery2);
        imgList = (ArrayList<String>) getIntent().getSerializableExtra("list");
        // A missing or empty list ends the activity. The return keeps initData and initView from
        // running on it.
        if (imgList == null || imgList.isEmpty()) {
            showToast("没有图片~");
            finish();
            return;
        }
        initData();
        initView();
    }

    private void initData() {
        try {
            list = new ArrayList<>();
            for (int i = 0; i < imgList.size(); i++) {
                PhotoView photoView = new PhotoView(this);
                photoView.setBackgroundColor(Color.BLACK);
                // The placeholder is set before the asynchronous load, and the same image stays if
                // loading fails.
                photoView.setImageResource(R.drawable.default13);
                Picasso.with(this).load(StringUtils.toUtf8String(imgList.get(i))).error(R.drawable.default13).into(photoView);
                photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                list.add(photoView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void download(final String uri) {
        final Target target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The file name is the current time in milliseconds, so saves made in different
                // milliseconds get different files.
                String name = System.currentTimeMillis() + "";
                String path = SDTool.getInstance().getDownloadDir(name);
                File file = new File(path);
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // PNG is lossless, so the quality value has no effect here.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ActivityGallery2.this, "图片保存失败",
                            Toast.LENGTH_LONG).show();
                    // Returning skips the success toast and the media scan.
                    return;
                }

                Toast.makeText(ActivityGallery2.this,
                        "图片地址->/SD卡/星梦新闻图片/", Toast.LENGTH_LONG).show();
                MediaScannerConnection.scanFile(
                        ActivityGallery2.this, new String[] { SDTool.getInstance().getDownloadBase() },
                        null, null);
            }

            @Override
            public void onBitmapFailed(final Drawable errorDrawable) {
                Toast.makeText(ActivityGallery2.this, "图片保存失败",
                        Toast.LENGTH_LONG).show();
            }
        };
        try {
            Picasso.with(this).load(StringUtils.toUtf8String(uri)).into(target);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initView() {
        pager = (ViewPagerFixed) findViewById(R.id.aty_gallery_viewpagerfixed);
        adapter = new MyPageAdapter(list);
        pager.setAdapter(adapter);
        pager.setPageMargin(getResources().getDimensionPixelOffset(
                R.dimen.ui_10_dip));
        // The start page defaults to 0 when "ID" is absent.
        pager.setCurrentItem(getIntent().getIntExtra("ID", 0));
        findViewById(R.id.download_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager's views were built in imgList order, so the current page index also
                // selects its URL.
                download(imgList.get(pager.getCurrentItem()));
            }
        });
    }

    /**
     * Holds a fixed list of prebuilt views and uses each view as its own page key. This is why
     * isViewFromObject compares by identity.
     */
    class MyPageAdapter extends PagerAdapter {

        private ArrayList<View> listViews;
        private int size;

        public MyPageAdapter(ArrayList<View> listViews) {
            this.listViews = listViews;
            // The size is cached here, so getCount ignores later changes to the list until
            // setListViews is called.
            size = listViews == null ? 0 : listViews.size();
        }

        public void setListViews(ArrayList<View> listViews) {
            this.listViews = listViews;
            size = listViews == null ? 0 : listViews.size();
        }

        @Override
        public int getCount() {
            return size;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPagerFixed) container).removeView(listViews.get(position % size));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            try {
                ((ViewPagerFixed) container).addView(listViews.get(position
                        % size), 0);
            } catch (Exception e) {
            }
            // Because position never reaches size, the modulo leaves it unchanged. With three
            // images, position 2 maps to view 2.
            return listViews.get(position % size);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every item as changed makes the pager rebuild all pages on
            // notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(View container) {
        }
    }


}
