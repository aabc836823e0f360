package com.jalrirel.xms.ui.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.jalrirel.xms.R;
import com.jalrirel.xms.ui.camera.Activity_UserCamera;
import com.jalrirel.xms.ui.camera.USER_CAMERA;

import org.junit.Test;
import org.robolectric.Robolectric;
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
