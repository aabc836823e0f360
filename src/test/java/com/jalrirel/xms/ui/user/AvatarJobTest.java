package com.jalrirel.xms.ui.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;

import com.jalrirel.xms.R;
import com.jalrirel.xms.ui.camera.Activity_UserCamera;
import com.jalrirel.xms.ui.camera.Crop_Canvas;
import com.jalrirel.xms.ui.camera.USER_CAMERA;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * J38 changing my avatar: the picture from the camera screen goes to the stand-in OSS, its URL to my profile.
 */
public class AvatarJobTest extends UserJobs {

    /** Taps the avatar, picks 本地图片 and returns the request that opened the camera screen. */
    static Intent openCamera(ActivityMyInfo info) {
        click(info, R.id.aty_my_info_head_img);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choose).clickOnItem(1);
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Activity_UserCamera.class.getName(), camera.getComponent().getClassName());
        return camera;
    }

    @Test
    public void j38_changeMyAvatar() throws Exception {
        newUser();
        ActivityMyInfo info = start(ActivityMyInfo.class);
        Intent toCamera = openCamera(info);
        Activity_UserCamera camera = Robolectric.buildActivity(Activity_UserCamera.class, toCamera).setup().get();
        Intent toGallery = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, toGallery.getAction());
        File picture = File.createTempFile("gallery", ".png");
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(camera).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(camera.isFinishing());

        ShadowActivity result = shadowOf(camera);
        shadowOf(info).receiveResult(toCamera, result.getResultCode(), result.getResultIntent());
        waitForToast("保存成功~");
        String avatar = me().getString("avatar_url");
        File saved = new File(((USER_CAMERA) toCamera.getSerializableExtra("USER_CAMERA_OPT")).getSaveFilePath());
        try (InputStream onServer = new URL(avatar).openStream()) {
            assertArrayEquals(Files.readAllBytes(saved.toPath()), onServer.readAllBytes());
        }
    }

    /** The camera screen's crop view, laid out at that size, with that crop size (0: none). */
    private static Crop_Canvas cropView(int width, int height, int cropWidth, int cropHeight) {
        Crop_Canvas view = new Crop_Canvas(RuntimeEnvironment.getApplication());
        view.layout(0, 0, width, height);
        view.setCanvasBoxSize(width, height);
        view.setCropAreaSize(cropWidth, cropHeight);
        return view;
    }

    /** Shows a picture of that size in the crop view and draws it; returns the crop box. */
    private static RectF show(Crop_Canvas view, int width, int height) {
        view.setBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), null);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return view.getChooseArea();
    }

    @Test
    public void theCropBoxKeepsItsShapeOnThePictureShownAndUnderTheFinger() {
        // a square crop larger than the picture shrinks to a square that fits it
        RectF box = show(cropView(1000, 1000, 300, 300), 200, 100);
        assertEquals(box.height(), box.width(), 0);
        box = show(cropView(1000, 1000, 300, 300), 100, 200);
        assertEquals(box.height(), box.width(), 0);
        Crop_Canvas view = cropView(200, 200, 300, 300);
        show(view, 100, 100);
        assertNotNull(view.getFinalBitmap());

        // a second picture gets a box of its own; padding moves picture and box by the left and top padding
        view = cropView(200, 200, 0, 0);
        show(view, 100, 100);
        assertEquals(new RectF(0, 50, 200, 150), show(view, 200, 100));
        view = cropView(240, 200, 0, 0);
        view.setPadding(10, 0, 30, 0);
        assertEquals(new RectF(10, 0, 210, 200), show(view, 100, 100));

        // the bottom-left corner of a square box dragged far right stops at the 50 px minimum, still square
        view = cropView(400, 400, 100, 100);
        assertEquals(new RectF(150, 150, 250, 250), show(view, 400, 400));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 152, 248, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 242, 248, 0));
        assertEquals(new RectF(200, 150, 250, 200), view.getChooseArea());
    }

    @Test
    public void onlyAPictureFromTheCameraScreenUploadsAndAFailedUploadIsReported() throws Exception {
        newUser();
        String avatar = me().getString("avatar_url");
        ActivityMyInfo info = start(ActivityMyInfo.class);
        int toasts = ShadowToast.shownToastCount();
        shadowOf(info).receiveResult(openCamera(info), Activity.RESULT_CANCELED, null);
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(toasts, ShadowToast.shownToastCount());

        shadowOf(info).receiveResult(openCamera(info), Activity.RESULT_OK, new Intent()); // but no picture was saved
        waitForToast("图片上传失败，请重试~");
        assertEquals(avatar, me().getString("avatar_url"));
    }
}
