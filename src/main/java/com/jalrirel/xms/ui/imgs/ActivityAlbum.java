/*
 * Lists device images from the media store in a grid and lets the user tick them. The tick count
 * together with the images already in Bimp.tempSelectBitmap is capped at SysConfig.NUM_MAX. Ticks
 * stay in the local selected list until done, which decodes each file within size bounds and adds
 * it to the shared list; leaving by back discards them. Loading waits for the image-read
 * permission, which differs by Android version.
 */
package com.jalrirel.xms.ui.imgs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.ui.imgs.util.Bimp;
import com.jalrirel.xms.ui.imgs.util.FileUtils;
import com.jalrirel.xms.ui.imgs.util.ImageItem;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * 本地相册：列出媒体库中的图片，勾选后点“完成”加入 Bimp.tempSelectBitmap（连同已选的最多 NUM_MAX 张）
 */
public class ActivityAlbum extends ActivityBase {

    /**
     * Media-store file paths in query order; grid positions index straight into this list.
     */
    private ArrayList<String> paths = new ArrayList<String>();
    /**
     * Paths ticked on this screen only; they join the shared list only when done runs.
     */
    private ArrayList<String> selected = new ArrayList<String>();
    private AlbumAdapter adapter;
    private TextView okView;
    /**
     * A quarter of the screen width, used both as the cell height and as the Picasso resize size,
     * which makes the thumbnails square.
     */
    private int itemWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_album);
        itemWidth = getResources().getDisplayMetrics().widthPixels / 4;
        okView = (TextView) findViewById(R.id.aty_album_ok);
        GridView gridView = (GridView) findViewById(R.id.aty_album_grid);
        adapter = new AlbumAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String path = paths.get(position);
                // remove returns true when the path was already ticked, so one tap toggles it.
                // Unticking is always allowed, and a new tick only while the total is below
                // NUM_MAX: with a cap of 9, 6 held and 3 ticked, a fourth tick is refused.
                if (!selected.remove(path)) {
                    if (Bimp.tempSelectBitmap.size() + selected.size() >= SysConfig.NUM_MAX) {
                        showToast("最多只能选择" + SysConfig.NUM_MAX + "张图片~");
                        return;
                    }
                    selected.add(path);
                }
                adapter.notifyDataSetChanged();
                showCount();
            }
        });
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        showCount();

        // Android 13 (TIRAMISU) and later use the images-only media permission; older versions use
        // the general storage read permission.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission request is made, so the request code isn't checked; a denial leaves
        // the grid empty but keeps the screen open.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            showToast("没有读取图片的权限~");
        }
    }

    /**
     * 从媒体库读取所有图片路径，最新的在前
     */
    private void loadImages() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the grid empty.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            paths.add(cursor.getString(0));
        }
        cursor.close();
        adapter.notifyDataSetChanged();
    }

    private void showCount() {
        // Shows the combined total, for example "完成(4/9)" with 3 held and 1 ticked.
        okView.setText("完成(" + (Bimp.tempSelectBitmap.size() + selected.size()) + "/" + SysConfig.NUM_MAX + ")");
    }

    private void done() {
        for (String path : selected) {
            // Decoded no larger than MAX_IMAGE_SIZE on either side; a file that fails to decode
            // gives null.
            Bitmap bm = FileUtils.getBitmapFromUrl(path, SysConfig.MAX_IMAGE_SIZE, SysConfig.MAX_IMAGE_SIZE);
            // 读不出来的文件跳过
            if (bm == null) {
                continue;
            }
            ImageItem item = new ImageItem();
            item.setImagePath(path);
            item.setBitmap(bm);
            Bimp.tempSelectBitmap.add(item);
        }
        // The picks are passed on only through the shared list; no activity result is set.
        finish();
    }

    private class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.aty_album_item, parent, false);
                // The height is set only when a cell is inflated; recycled cells keep it.
                convertView.getLayoutParams().height = itemWidth;
            }
            String path = paths.get(position);
            // Picasso loads the file at cell size and center-crops it into the square cell.
            Picasso.with(ActivityAlbum.this).load(new File(path)).resize(itemWidth, itemWidth).centerCrop()
                    .into((ImageView) convertView.findViewById(R.id.aty_album_item_img));
            // The tick is set on every bind, because a recycled cell may still show an earlier
            // position's state.
            convertView.findViewById(R.id.aty_album_item_tick).setVisibility(selected.contains(path) ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
