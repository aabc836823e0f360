/*
 * Lets the user write a post with a title, a body and up to SysConfig.NUM_MAX images, then
 * publishes it to the board and circle IDs passed in the launching intent. The chosen images live
 * in the static list Bimp.tempSelectBitmap: the grid adapter draws them plus an add tile, camera
 * shots are appended in onActivityResult, and onResume copies their paths into uploadPaths. On
 * submit, the images are shrunk, saved as temp copies and uploaded with ImageUpload, and its
 * onFinish calls doPublishCard, which packs the URLs and sizes into one string for
 * NetManager.publishCard. The header back view, the back key and a successful publish all leave
 * through exit(), which clears the shared selection.
 */
package com.jalrirel.xms.ui.news;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.DensityTool;
import com.jalrirel.xms.tools.ImageUpload;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.SDTool;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.ui.fragment.ArticleFragment;
import com.jalrirel.xms.ui.fragment.NewsTabFragment;
import com.jalrirel.xms.ui.imgs.ActivityAlbum;
import com.jalrirel.xms.ui.imgs.ActivityGallery;
import com.jalrirel.xms.ui.imgs.util.Bimp;
import com.jalrirel.xms.ui.imgs.util.FileUtils;
import com.jalrirel.xms.ui.imgs.util.ImageItem;
import com.jalrirel.xms.view.LoadingView;
import com.jalrirel.xms.view.MyGridViewForScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class ActivityPublishCard extends ActivityBase {

    private MyGridViewForScrollView gridView;
    private GridAdapter adapter;
    /**
     * Square size for every grid thumbnail, computed once in onCreate and applied to each image
     * view when getView inflates it.
     */
    private LinearLayout.LayoutParams params;
    /**
     * The dialog maps items by index: 0 opens the camera, 1 opens the album, and 2 matches no case
     * in showSelectImgDialog, so the dialog just closes.
     */
    private String[] selectImgs = new String[]{"拍照", "从相册选择", "取消"};
    /**
     * Written by photo() just before the camera starts and read back in onActivityResult to load
     * the captured file.
     */
    private String tempImgPath;

    private String cardTitle;
    private String cardContent;
    private ArrayList<String> uploadPaths;
    /**
     * False until an upload succeeds; onResume resets it so a changed selection is uploaded again.
     */
    private boolean uploadImgFlag = false;
    /**
     * URLs and sizes from the last successful upload, reused by later submits that skip the
     * upload.
     */
    private ArrayList<ImageItem> uploadUrls;
    /**
     * Message 1 dismisses the loading view; the publish callbacks send it on both success and
     * failure.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    LoadingView.dismiss();
                    break;
            }
            return false;
        }
    });

    private int boardId;
    private int circleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_publish_card);
        // -1 is the default for a missing extra, so the screen closes unless the caller supplied
        // both IDs.
        boardId = getIntent().getIntExtra("boardId", -1);
        circleId = getIntent().getIntExtra("circleId", -1);
        if (boardId == -1 || circleId == -1) {
            showToast("数据出错~");
            finish();
            return;
        }
        uploadPaths = new ArrayList<>();
        // 设置图片宽度为1/4 , 除去边距，总尺寸为81dp
        int space = DensityTool.dipTopx(this, 81);
        // Integer division drops the remainder: if dipTopx gives 243 px for 81 dp on a 1080 px
        // wide screen, itemWidth is (1080 - 243) / 4 = 209.
        int itemWidth = (DensityTool.getScreenWidth(this) - space) / 4;
        params = new LinearLayout.LayoutParams(itemWidth, itemWidth);
        initView();
        initListener();
    }

    @Override
    protected void onResume() {
        // onActivityResult runs before onResume, so refreshing here shows a photo just added by
        // the camera.
        adapter.notifyDataSetChanged();
        super.onResume();
        LogUtils.e("xms", "ActivityPublishCard onResume()");
        // uploadPaths is rebuilt from the shared selection on every resume, so it always mirrors
        // the current grid, and the next submit uploads that selection again.
        uploadPaths.clear();
        uploadImgFlag = false;
        // With an empty selection uploadPaths stays empty, and submit then publishes with no
        // images.
        if (Bimp.tempSelectBitmap.size() > 0) {
            try {
                for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
                    uploadPaths.add(Bimp.tempSelectBitmap.get(i).getImagePath());
                }
                LogUtils.e("xms", "上传的图片 uploadPaths = " + uploadPaths);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.e("xms", "没有图片上传 ");
        }
    }

    private void initView() {
        gridView = (MyGridViewForScrollView) findViewById(R.id.aty_publish_card_gridview);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new GridAdapter(this);
        gridView.setAdapter(adapter);
    }

    private void initListener() {
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation is asked only when images are selected, because leaving clears
                // them.
                if (Bimp.tempSelectBitmap.size() > 0) {
                    new AlertDialog.Builder(ActivityPublishCard.this)
                            .setMessage("\n退出此次编辑？\n\n")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    exit();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                } else {
                    exit();
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter puts the add tile right after the last image, at index size(). When
                // the selection is full, getCount returns only NUM_MAX items, so no tile has this
                // index and every tap opens the gallery.
                if (position == Bimp.tempSelectBitmap.size()) {
                    showSelectImgDialog();
                } else {
                    Intent intent = new Intent(ActivityPublishCard.this, ActivityGallery.class);
                    // The gallery gets the index of the tapped image within Bimp.tempSelectBitmap.
                    intent.putExtra("ID", position);
                    startActivity(intent);

                }
            }
        });

        findViewById(R.id.aty_publish_card_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed first, so a title of only spaces counts as empty.
                cardTitle = ((EditText) findViewById(R.id.aty_publish_card_title)).getText().toString().trim();
                if (StringUtils.isEmpty(cardTitle)) {
                    showToast("请简单地概括这个料！");
                    return;
                }
                cardContent = ((EditText) findViewById(R.id.aty_publish_card_content)).getText().toString().trim();
                if (StringUtils.isEmpty(cardContent)) {
                    showToast("请详细地描述这个料！");
                    return;
                }
                // uploadImgFlag becomes true only after a successful upload. From then on, submits
                // take the else branch and publish again with the images already uploaded.
                if (!uploadImgFlag && uploadPaths.size() > 0) {
                    // The loading view stays up until onError or one of the publish callbacks
                    // dismisses it.
                    LoadingView.show(ActivityPublishCard.this);
                    try {
                        // 将图片压缩后另存一份再上传，并记录其宽高
                        ArrayList<ImageItem> tmpUploadPaths = new ArrayList<>();
                        long startTime = System.currentTimeMillis();
                        for (int i = 0; i < uploadPaths.size(); i++) {
                            // Width and height are taken from the reduced bitmap, not the source
                            // file, so the sizes sent with the post match the uploaded copy.
                            Bitmap bm = Bimp.revitionImageSize(uploadPaths.get(i));
                            // Adding the loop index to one start time gives each copy its own
                            // name, e.g. start time 5000 with three images gives
                            // tmp_cardimg_5000.jpg, 5001 and 5002.
                            String tmpPath = SDTool.getInstance().getTempDir("tmp_cardimg_" + (startTime + i) + ".jpg");
                            FileUtils.saveScalePhoto(bm, tmpPath);
                            ImageItem item = new ImageItem();
                            item.setImagePath(tmpPath);
                            item.setWidth(bm.getWidth());
                            item.setHeight(bm.getHeight());
                            tmpUploadPaths.add(item);
                        }
                        LogUtils.e("xms", "上传的图片2 tmpUploadPaths = " + tmpUploadPaths);
                        LogUtils.e("xms", "耗费时间 time = " + (System.currentTimeMillis() - startTime));
                        LoadingView.show(ActivityPublishCard.this);
                        // The folder is grouped by date with the pattern "yyyyMd", which does not
                        // zero-pad month or day.
                        String path = "article/user_article/" + StringUtils.getDateTimeToString(Calendar.getInstance(), "yyyyMd");
                        // Progress reports are ignored; only onError and onFinish change state.
                        ImageUpload.newUploadImages(tmpUploadPaths, path, new ArrayList<ImageItem>(), new ImageUpload.OnStateListener() {
                            @Override
                            public void onProgress(String msg) {

                            }

                            @Override
                            public void onError(String msg) {
                                try {
                                    LoadingView.dismiss();
                                    LogUtils.e("xms", "上传图片失败 ");
                                    Toast.makeText(ActivityPublishCard.this, "图片上传失败，请重试~", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(ActivityPublishCard.this, "图片上传失败，请重试~", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFinish(final ArrayList<ImageItem> urls) {
                                // Posted to the UI thread so the flag, uploadUrls and the publish
                                // request are all set and started there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.e("xms", "上传图片成功");
                                        uploadImgFlag = true;
                                        uploadUrls = urls;
                                        doPublishCard(urls);
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no images this passes null and the post has an empty image string; with
                    // images it reuses uploadUrls from the earlier successful upload.
                    doPublishCard(uploadPaths.size() > 0 ? uploadUrls : null);
                }

            }
        });
    }

    /**
     * Joins each item as url;width;height and separates items with commas, e.g. two items (a, 100,
     * 200) and (b, 300, 400) give "a;100;200,b;300;400". A null or empty list sends "".
     */
    private void doPublishCard(ArrayList<ImageItem> urls) {
        String imgs = "";
        try {
            if (urls != null && !urls.isEmpty()) {
                for (int i = 0; i < urls.size(); i++) {
                    ImageItem item = urls.get(i);
                    if (StringUtils.isEmpty(imgs)) {
                        imgs = item.getUrl() + ";" + item.getWidth() + ";" + item.getHeight();
                    } else {
                        imgs = imgs + "," + item.getUrl() + ";" + item.getWidth() + ";" + item.getHeight();
                    }
                }
            }
            LogUtils.e("xms", "上传的图片 imgs = " + imgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Shown again because this method is also reached from the else branch of submit, where no
        // loading view is up yet.
        LoadingView.show(ActivityPublishCard.this);
        NetManager.publishCard(cardTitle, cardContent, boardId, circleId, imgs, new NetManager.Callback() {
            @Override
            public void onSuccess(final String content) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        showToast("发布成功~");
                        // 刷新列表数据（资讯页尚未加载过时没有列表）
                        for (int i = 0; NewsTabFragment.mListFragment != null && i < NewsTabFragment.mListFragment.size(); i++) {
                            ArticleFragment frag = (ArticleFragment) NewsTabFragment.mListFragment.get(i);
                            frag.isRefreshData = true;
                        }
                        // Going through exit() clears the selection so the next post starts with
                        // an empty grid.
                        exit();
                    }
                });
            }

            @Override
            public void onFail(final int resultCode, final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        // A server message is preferred; otherwise the result code is shown so
                        // different failures can be told apart.
                        if (!StringUtils.isEmpty(message)) {
                            showToast(message);
                        } else {
                            showToast("操作失败! " + resultCode);
                        }
                    }
                });
            }
        });
    }

    private void showSelectImgDialog() {
        new AlertDialog.Builder(this).setItems(selectImgs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        photo();
                        break;
                    case 1:
                        Intent intent = new Intent(ActivityPublishCard.this, ActivityAlbum.class);
                        startActivity(intent);
                        break;
                }
            }
        }).create().show();
    }

    /**
     * 适配器
     *
     */
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Only stored and returned by its accessors; getView does not read it.
         */
        private int selectedPosition = -1;
        /**
         * Only stored and returned by its accessors; getView does not read it.
         */
        private boolean shape;

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * With three images selected the count is 4: three thumbnails plus the add tile at
         * position 3. Once the selection reaches NUM_MAX, the add tile is dropped.
         */
        public int getCount() {
            if (Bimp.tempSelectBitmap.size() == SysConfig.NUM_MAX) {
                return SysConfig.NUM_MAX;
            }
            return (Bimp.tempSelectBitmap.size() + 1);
        }

        /**
         * Rows are drawn straight from Bimp.tempSelectBitmap, so no item object or stable ID is
         * exposed.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Layout params are set only when a view is inflated; recycled views keep the square
            // size they already have.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
                holder.image.setLayoutParams(params);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position == Bimp.tempSelectBitmap.size()) {
                // The add icon is decoded from resources on every bind of this position.
                holder.image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_addpic_unfocused));
                if (position == SysConfig.NUM_MAX) {
                    holder.image.setVisibility(View.GONE);
                }
            } else {
                // Shows the bitmap held by the selection item; camera shots get theirs in
                // onActivityResult.
                holder.image.setImageBitmap(Bimp.tempSelectBitmap.get(position).getBitmap());
            }

            return convertView;
        }

        public class ViewHolder {
            public ImageView image;
        }
    }

    /**
     * The photo goes to a timestamped file in the temp dir and is handed to the camera through a
     * FileProvider URI whose authority is the package name plus ".provider", which must match the
     * provider declared for the app. Request code 1 ties the result to onActivityResult.
     */
    public void photo() {
        // requestPermissions only starts the request and does not wait for an answer, so the
        // capture intent is launched once onRequestPermissionsResult reports the grant.
        int checkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 is the one onRequestPermissionsResult checks before calling photo()
            // again.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
            return;
        }

        tempImgPath = SDTool.getInstance().getTempDir("card_img_" + System.currentTimeMillis());
        Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(tempImgPath));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, or a denial does nothing, so
        // the camera is not opened.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            photo();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves the selection unchanged.
        if (resultCode == RESULT_OK && requestCode == 1) {
            // The capture is decoded with both sides bounded by MAX_IMAGE_SIZE, and the smaller
            // image is written back to the same path that the upload later reads.
            Bitmap bm = FileUtils.getBitmapFromUrl(tempImgPath, SysConfig.MAX_IMAGE_SIZE, SysConfig.MAX_IMAGE_SIZE);
            LogUtils.e("xms", "bm = " + bm.getWidth() + ", " + bm.getHeight() + ", " + bm.getByteCount());
            FileUtils.saveScalePhoto(bm, tempImgPath);
            ImageItem takePhoto = new ImageItem();
            takePhoto.setImagePath(tempImgPath);
            takePhoto.setBitmap(bm);
            // The new item appears because onResume refreshes the adapter and rebuilds uploadPaths
            // after this returns.
            Bimp.tempSelectBitmap.add(takePhoto);

        }
    }

    @Override
    public void onBackPressed() {
        // Mirrors the header back button: confirmation is asked only when images are selected.
        if (Bimp.tempSelectBitmap.size() > 0) {
            new AlertDialog.Builder(ActivityPublishCard.this)
                    .setMessage("\n退出此次编辑？\n\n")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            exit();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            // The default back handling runs first, then exit() clears the shared selection.
            super.onBackPressed();
            exit();
        }
    }

    private void exit() {
        // The selection is a static list shared through Bimp, so it is cleared before finishing;
        // without this the next publish screen would open with the old images.
        Bimp.tempSelectBitmap.clear();
        finish();
    }

}
