/*
 * Gets an image from the camera or the gallery, as the USER_CAMERA option in the intent says, then
 * decodes it downsampled and upright. It rejects images below the minimum source size, then either
 * shows the crop view or saves straight away. The camera writes into tempPath through a
 * FileProvider URI, and a gallery pick is first copied there, so decode always reads one local
 * file. Saving shrinks to the output bounds when compression is on, writes a JPEG to the
 * configured path, deletes the temp file and returns the option with either the path or the
 * bitmap.
 */
package com.jalrirel.xms.ui.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.tools.SDTool;
import com.jalrirel.xms.ui.ActivityBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 按 "USER_CAMERA_OPT" 的设置拍照或从相册选图，需要时裁剪，缩放压缩后写入 getSaveFilePath()，
 * 以 RESULT_OK 返回（"USER_CAMERA_RESULT" / "USER_CAMERA_RESULT_DATA"）。用户取消时为 RESULT_CANCELED。
 */
public class Activity_UserCamera extends ActivityBase {
    /**
     * Used both as the permission request code and as the camera activity request code;
     * onActivityResult tells only the album case apart.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_ALBUM = 2;

    /**
     * Required: onCreate reads it from the "USER_CAMERA_OPT" extra and uses it without a null
     * check, including after recreation.
     */
    private USER_CAMERA opt;
    /**
     * 拍照输出或相册图片的临时副本
     */
    private String tempPath;
    /**
     * Used only when cropping is on; the confirm button takes the cropped result from it.
     */
    private Crop_Canvas cropCanvas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_user_camera);
        opt = (USER_CAMERA) getIntent().getSerializableExtra("USER_CAMERA_OPT");
        cropCanvas = (Crop_Canvas) findViewById(R.id.aty_user_camera_crop);
        // 未 setResult 就 finish，结果为 RESULT_CANCELED
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.aty_user_camera_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null crop result shows a toast and leaves the screen open, so the user can try
                // again.
                Bitmap bm = cropCanvas.getFinalBitmap();
                if (bm == null) {
                    showToast("裁剪失败，请重试~");
                    return;
                }
                saveAndFinish(bm);
            }
        });
        // 重建时（如拍照期间被回收）不再重复打开相机/相册
        if (savedInstanceState != null) {
            // Only tempPath needs restoring; opt is read from the intent again above, and the
            // pending camera or album result is still delivered to onActivityResult.
            tempPath = savedInstanceState.getString("tempPath");
            return;
        }
        // The timestamp in the name gives each session its own temp file.
        tempPath = SDTool.getInstance().getTempDir("user_camera_" + System.currentTimeMillis() + ".jpg");
        // Only the camera path asks for a runtime permission; the album path starts the picker
        // directly.
        if (opt.getChooseMedia() == USER_CAMERA.CHOOSE_CAMERA) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
        } else {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_ALBUM);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tempPath", tempPath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, or an empty result array from an interrupted request, closes the activity with
        // no result.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        } else {
            showToast("没有相机权限~");
            finish();
        }
    }

    private void takePhoto() {
        // The camera app writes the full-size photo to this URI rather than returning a thumbnail;
        // the write grant lets it write there.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(tempPath));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel or failure from the camera or the picker ends the activity as RESULT_CANCELED,
        // because no result has been set.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        Bitmap bm = null;
        try {
            if (requestCode == REQUEST_ALBUM) {
                // Copying the picked content into a file lets decode read both the pixels and the
                // EXIF orientation from a plain path, the same as for the camera.
                copyToTemp(data.getData());
            }
            bm = decode(tempPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bm == null) {
            showToast("图片读取失败~");
            finish();
        } else if (bm.getWidth() < opt.getSrcMinWidth() || bm.getHeight() < opt.getSrcMinHeight()) {
            showToast("图片太小，请换一张~");
            finish();
        } else if (opt.getHasDoCrop()) {
            showCrop(bm);
        } else {
            saveAndFinish(bm);
        }
    }

    private void copyToTemp(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(tempPath);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
    }

    /**
     * 按2的幂采样读取（短边仍不小于输出尺寸或 MAX_IMAGE_WIDTH），并按 EXIF 方向转正
     */
    private Bitmap decode(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The target is the largest of MAX_IMAGE_WIDTH and the two output bounds.
        int target = Math.max(SysConfig.MAX_IMAGE_WIDTH, Math.max(opt.getOutMaxWidth(), opt.getOutMaxHeight()));
        int sample = 1;
        // Doubles the sample only while both halved sides still reach the target: 4000x3000 with a
        // target of 1080 stops at 2 (2000x1500), since 4 would give 1000x750.
        while (options.outWidth / (sample * 2) >= target && options.outHeight / (sample * 2) >= target) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(path, options);
        int degrees = 0;
        // Orientations other than the three rotations, such as mirrored ones, leave degrees at 0
        // and the bitmap unrotated.
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
        }
        if (bm != null && degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Makes a rotated copy; for 90 and 270 degrees the width and height swap.
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        }
        return bm;
    }

    /**
     * 显示裁剪框；画布尺寸要在布局完成后才知道
     */
    private void showCrop(final Bitmap bm) {
        ((TextView) findViewById(R.id.header_title)).setText("裁剪图片");
        findViewById(R.id.aty_user_camera_ok).setVisibility(View.VISIBLE);
        cropCanvas.post(new Runnable() {
            @Override
            public void run() {
                cropCanvas.setCanvasBoxSize(cropCanvas.getWidth(), cropCanvas.getHeight());
                if (opt.getCropAreaFixed()) {
                    cropCanvas.setCropAreaSize(opt.getCropWidth(), opt.getCropHeight());
                }
                cropCanvas.setOutMaxSize(opt.getOutMaxWidth(), opt.getOutMaxHeight(), opt.getOutCompress());
                cropCanvas.setBitmap(bm, null);
            }
        });
    }

    private void saveAndFinish(Bitmap bm) {
        if (opt.getOutCompress()) {
            // With bounds of 800x800, a 1600x1200 bitmap gets min(0.5, 0.667) = 0.5 and becomes
            // 800x600; smaller bitmaps get a scale of 1 or more and are never enlarged.
            float scale = Math.min((float) opt.getOutMaxWidth() / bm.getWidth(), (float) opt.getOutMaxHeight() / bm.getHeight());
            if (scale < 1) {
                bm = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * scale), Math.round(bm.getHeight() * scale), true);
            }
        }
        try {
            File file = new File(opt.getSaveFilePath());
            // Creates any missing parent folders; folders that already exist are left as they are.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, opt.getCompressQuality(), out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            showToast("图片保存失败~");
            finish();
            return;
        }
        // The temp file is deleted only after a successful save; the failure branch returns before
        // this point.
        new File(tempPath).delete();

        Intent data = new Intent();
        data.putExtra("USER_CAMERA_RESULT", opt);
        // resultFilePath returns the saved path; any other type puts the scaled bitmap itself in
        // the result intent.
        if (opt.getResultType() == USER_CAMERA.resultFilePath) {
            data.putExtra("USER_CAMERA_RESULT_DATA", opt.getSaveFilePath());
        } else {
            data.putExtra("USER_CAMERA_RESULT_DATA", bm);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
