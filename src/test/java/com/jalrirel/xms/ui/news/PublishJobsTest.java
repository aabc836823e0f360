/*
 * Drives the post-publishing screen end to end: picking pictures from the album and the camera,
 * previewing and removing them, checking the input, waiting for the camera permission and
 * submitting to circle 601. Before each test the SD card is mounted, a fake MediaStore provider is
 * registered, the permissions are granted and the static selection in Bimp.tempSelectBitmap is
 * emptied. The album, the preview and the publish screen share that selection, so the tests count
 * grid cells and server pictures against it. A screen picks up changes only after a pause and
 * resume, as when the user comes back to it. Results are checked on the server by reading circle
 * 601's posts through NetManager.
 */
package com.jalrirel.xms.ui.news;

import static com.jalrirel.xms.ui.news.CommunityJobsTest.boards;
import static com.jalrirel.xms.ui.news.CommunityJobsTest.feedPage;
import static com.jalrirel.xms.ui.news.CommunityJobsTest.feedRow;
import static com.jalrirel.xms.ui.news.CommunityJobsTest.newsTab;
import static com.jalrirel.xms.ui.news.ImageJobsTest.get;
import static com.jalrirel.xms.ui.news.ImageJobsTest.jpeg;
import static com.jalrirel.xms.ui.news.ImageJobsTest.mountSdCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.jalrirel.xms.AppTest;
import com.jalrirel.xms.R;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.ui.ActivityMainTab;
import com.jalrirel.xms.ui.community.ActivityCommunity;
import com.jalrirel.xms.ui.fragment.NewsTabFragment;
import com.jalrirel.xms.ui.imgs.ActivityAlbum;
import com.jalrirel.xms.ui.imgs.ActivityGallery;
import com.jalrirel.xms.ui.imgs.util.Bimp;
import com.jalrirel.xms.ui.user.ActivityLogin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

/** J25 publishing a post with pictures from the album and the camera (ActivityPublishCard, ActivityAlbum, ActivityGallery). */
public class PublishJobsTest extends AppTest {

    /**
     * Bimp.tempSelectBitmap is static and outlives a screen, so it is cleared here, or an earlier
     * test's picks would appear as extra grid cells.
     */
    @Before
    public void phone() throws Exception {
        mountSdCard();
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        // Both permissions start granted, and the camera test denies the camera again on its own.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        Bimp.tempSelectBitmap.clear();
    }

    /** A picture in the phone's gallery: its MediaStore entry and its file. */
    static void galleryPicture(String name, int width, int height) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The provider assigns the file path, so the new row's DATA column is queried and the JPEG
        // is written at that path, keeping the entry and the file in step.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor c = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            jpeg(new File(c.getString(0)), width, height);
        }
    }

    /** Taps the grid's add cell and picks "拍照" (0) or "从相册选择" (1). */
    static void addPicture(ActivityPublishCard publish, int choice) {
        GridView grid = publish.findViewById(R.id.aty_publish_card_gridview);
        // The add cell sits after the picked pictures, so its position is the current selection
        // size: with two picks it is position 2.
        grid.performItemClick(null, Bimp.tempSelectBitmap.size(), 0);
        // Picks the item in the dialog that the add cell just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static int cells(ActivityPublishCard publish) {
        // The count includes the add cell below nine pictures, so 2 pictures give 3 cells and 8
        // give 9, while 9 pictures also give 9 because the add cell is then gone.
        return ((GridView) publish.findViewById(R.id.aty_publish_card_gridview)).getAdapter().getCount();
    }

    static ActivityController<ActivityPublishCard> publishScreen(Intent intent) {
        return Robolectric.buildActivity(ActivityPublishCard.class, intent).setup();
    }

    /** Adds the album's first picture through the grid's add cell, as a user does, and comes back to the screen. */
    static void albumPicture(ActivityController<ActivityPublishCard> screen) {
        addPicture(screen.get(), 1);
        ActivityAlbum album = next(screen.get(), ActivityAlbum.class);
        ((GridView) album.findViewById(R.id.aty_album_grid)).performItemClick(null, 0, 0);
        // Taps the album's first picture and confirms the pick.
        click(album, R.id.aty_album_ok);
        // The tests' cell counts rely on this pause and resume, which is when the screen picks up
        // the new selection.
        screen.pause().resume();
    }

    @Test
    public void aPostWithAnAlbumPictureAndAPhotoIsPublishedToTheCircleAndShowsInItsFeed() throws Exception {
        newUser();
        galleryPicture("beach.jpg", 1600, 1200);
        ActivityController<ActivityMainTab> main = newsTab();
        feedRow(main.get(), "新手机到手");
        feedPage(main.get()).findViewById(R.id.edit_layout).performClick();
        main.pause();
        // The publish screen is built from the recorded intent under its own controller, so the
        // test can pause and resume it.
        ActivityController<ActivityPublishCard> screen = publishScreen(shadowOf(main.get()).getNextStartedActivity());
        ActivityPublishCard publish = screen.get();

        albumPicture(screen);

        addPicture(publish, 0);
        // The camera is not launched, so the test writes the shot itself at the EXTRA_OUTPUT path
        // and reports RESULT_OK.
        Intent camera = shadowOf(publish).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app writes its shot to the given provider URI; the provider's root "xms" is the SD card's xms/
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(Environment.getExternalStorageDirectory(), shot.getPath()), 3000, 4000);
        // The result carries no data, so the screen has to find the shot through the output URI it
        // chose.
        shadowOf(publish).receiveResult(camera, Activity.RESULT_OK, null);
        screen.pause().resume();
        // 3 cells means two pictures plus the add cell.
        assertEquals(3, cells(publish));

        type(publish, R.id.aty_publish_card_title, "海边的日落");
        type(publish, R.id.aty_publish_card_content, "今天拍到的日落，分享给大家");
        click(publish, R.id.aty_publish_card_submit);
        waitForToast("发布成功~");
        assertTrue(publish.isFinishing());
        // A successful post also empties the shared selection.
        assertTrue(Bimp.tempSelectBitmap.isEmpty());

        // The main screen is resumed so its feed can show the new post.
        main.resume();
        GridView pictures = feedRow(main.get(), "海边的日落").findViewById(R.id.post_item_gridview);
        assertEquals(View.VISIBLE, pictures.getVisibility());
        assertEquals(2, pictures.getAdapter().getCount());

        // The stored pictures keep the order in which they were added, album first, and they are
        // scaled down: the 1600x1200 album picture comes back 800 wide, and the 3000x4000 shot at
        // most 1000 high.
        JSONObject post = new JSONObject(call(c -> NetManager.getArticleById(601, 0, c))).getJSONArray("articleList").getJSONObject(0);
        assertEquals("海边的日落", post.getString("art_title"));
        JSONArray urls = post.getJSONArray("img_url_list");
        BufferedImage fromAlbum = ImageIO.read(new ByteArrayInputStream(get(urls.getString(0))));
        BufferedImage fromCamera = ImageIO.read(new ByteArrayInputStream(get(urls.getString(1))));
        assertEquals(800, fromAlbum.getWidth());
        assertTrue(fromCamera.getHeight() <= 1000);
    }

    /** The pictures of the circle's post with that title. */
    static JSONArray pictures(String title) throws Exception {
        // Returns the pictures of the first post with exactly this title, or fails the test if
        // there is none.
        JSONArray posts = new JSONObject(call(c -> NetManager.getArticleById(601, 0, c))).getJSONArray("articleList");
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getString("art_title").equals(title)) return posts.getJSONObject(i).getJSONArray("img_url_list");
        }
        throw new AssertionError("no post " + title);
    }

    @Test
    public void uploadedPicturesSurviveARefusedPostAndRemovedOnesAreNotPublished() throws Exception {
        galleryPicture("cat.jpg", 400, 300);
        Intent circle = new Intent().putExtra("boardId", 6).putExtra("circleId", 601);
        // Two rounds on a fresh screen each: round 0 is refused as a guest, then submitted again
        // after a login, and keeps its picture; round 1 removes the picture in the preview, so 1 -
        // removed pictures are expected.
        for (int removed = 0; removed < 2; removed++) {
            ActivityController<ActivityPublishCard> screen = publishScreen(circle);
            ActivityPublishCard publish = screen.get();
            albumPicture(screen);
            type(publish, R.id.aty_publish_card_title, "猫" + removed);
            type(publish, R.id.aty_publish_card_content, "我家的猫");
            if (removed == 0) { // as a guest: the picture uploads, then the server refuses the post
                click(publish, R.id.aty_publish_card_submit);
                waitForToast("请先登录");
                // The login happens while the same screen stays open, so the following submit
                // reuses what that screen already holds.
                newUser();
            } else { // the picture is taken out again in the preview
                ((GridView) publish.findViewById(R.id.aty_publish_card_gridview)).performItemClick(null, 0, 0);
                // Deleting in the preview changes the shared selection, and the resume below shows
                // it on the publish screen.
                click(next(publish, ActivityGallery.class), R.id.aty_gallery_delete);
                screen.pause().resume();
            }
            click(publish, R.id.aty_publish_card_submit);
            // The test waits for the screen to finish and then reads the last toast.
            waitFor(publish::isFinishing);
            assertEquals("发布成功~", lastToast());
            assertEquals(1 - removed, pictures("猫" + removed).length());
        }
    }

    @Test
    public void takingAPhotoWaitsForTheCameraPermission() {
        // The camera permission is denied before the screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityPublishCard publish = publishScreen(new Intent().putExtra("boardId", 6).putExtra("circleId", 601)).get();
        addPicture(publish, 0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(publish).getLastRequestedPermission().requestedPermissions[0]);
        // Every recorded start is drained, and none may be the capture intent while the permission
        // is still missing.
        ShadowActivity.IntentForResult started; // the permission request only
        while ((started = shadowOf(publish).getNextStartedActivityForResult()) != null) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        }

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered by calling the callback directly with request code 100, and only
        // then does the capture intent appear.
        publish.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(publish).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aPostFromTheCommunitysNewsBoardIsPublishedBeforeTheNewsTabHasEverLoaded() {
        newUser();
        // Clearing the static fragment reproduces a run in which the News tab has never been
        // built.
        NewsTabFragment.mListFragment = null; // as at the app's start
        ActivityMainTab main = start(ActivityMainTab.class);
        // The fourth board of the grid is opened, and its feed holds the same post as the News
        // tab.
        boards(main).performItemClick(null, 3, 3);
        ActivityCommunity community = next(main, ActivityCommunity.class);
        feedRow(community, "新手机到手");
        feedPage(community).findViewById(R.id.edit_layout).performClick();
        ActivityPublishCard publish = next(community, ActivityPublishCard.class);
        type(publish, R.id.aty_publish_card_title, "社区发帖");
        type(publish, R.id.aty_publish_card_content, "从社区的资讯版块发的");
        click(publish, R.id.aty_publish_card_submit);
        waitForToast("发布成功~");
        assertTrue(publish.isFinishing());
    }

    @Test
    public void aPostNeedsALoggedInUserItsCircleATitleAndContent() {
        ActivityMainTab main = newsTab().get();
        feedRow(main, "新手机到手");
        feedPage(main).findViewById(R.id.edit_layout).performClick();
        // A guest who taps the edit bar on the feed is sent to the login screen instead.
        next(main, ActivityLogin.class);

        // it finishes in onCreate, so Android starts it no further
        ActivityPublishCard noCircle = Robolectric.buildActivity(ActivityPublishCard.class, new Intent().putExtra("boardId", 6)).create().get();
        // A screen started without a circle id toasts and finishes in onCreate.
        assertEquals("数据出错~", lastToast());
        assertTrue(noCircle.isFinishing());

        ActivityPublishCard publish = publishScreen(new Intent().putExtra("boardId", 6).putExtra("circleId", 601)).get();
        type(publish, R.id.aty_publish_card_content, "内容");
        click(publish, R.id.aty_publish_card_submit);
        // The missing title is reported first, then content of a single space is rejected as
        // empty.
        assertEquals("请简单地概括这个料！", lastToast());
        type(publish, R.id.aty_publish_card_title, "标题");
        type(publish, R.id.aty_publish_card_content, " ");
        click(publish, R.id.aty_publish_card_submit);
        assertEquals("请详细地描述这个料！", lastToast());

        // the screen itself lets a guest through; the server then refuses
        type(publish, R.id.aty_publish_card_content, "内容");
        // With valid input the request reaches the server, which refuses the guest, and the screen
        // stays open.
        click(publish, R.id.aty_publish_card_submit);
        waitForToast("请先登录");
        assertTrue(!publish.isFinishing());
    }

    @Test
    public void theAlbumStopsAtNinePicturesThePreviewRemovesOneAndLeavingAsksFirst() throws Exception {
        // Ten pictures give one more than the limit of nine.
        for (int i = 0; i < 10; i++) galleryPicture("p" + i + ".jpg", 40, 30);
        ActivityController<ActivityPublishCard> screen = publishScreen(new Intent().putExtra("boardId", 6).putExtra("circleId", 601));
        ActivityPublishCard publish = screen.get();
        addPicture(publish, 1);
        ActivityAlbum album = next(publish, ActivityAlbum.class);
        GridView grid = album.findViewById(R.id.aty_album_grid);
        // The tenth tap is refused with a toast, and the counter stays at 9/9.
        for (int i = 0; i < 10; i++) grid.performItemClick(null, i, i);
        assertEquals("最多只能选择9张图片~", lastToast());
        assertEquals("完成(9/9)", ((TextView) album.findViewById(R.id.aty_album_ok)).getText().toString());
        click(album, R.id.aty_album_ok);
        screen.pause().resume();
        assertEquals(9, cells(publish));

        ((GridView) publish.findViewById(R.id.aty_publish_card_gridview)).performItemClick(null, 2, 2);
        // Position 2 opens the preview on the third picture, and after the delete it still shows
        // the third position out of 8.
        ActivityGallery preview = next(publish, ActivityGallery.class);
        assertEquals("3/9", ((TextView) preview.findViewById(R.id.header_title)).getText().toString());
        click(preview, R.id.aty_gallery_delete);
        assertEquals("3/8", ((TextView) preview.findViewById(R.id.header_title)).getText().toString());
        screen.pause().resume();
        // 8 pictures plus the add cell make 9 cells again.
        assertEquals(9, cells(publish));

        click(publish, R.id.header_back);
        ShadowAlertDialog confirm = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("\n退出此次编辑？\n\n", confirm.getMessage().toString());
        // The main looper is idled after the confirm click so that the posted work runs before
        // isFinishing is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(publish.isFinishing());
        // Leaving through the confirm dialog also empties the shared selection.
        assertTrue(Bimp.tempSelectBitmap.isEmpty());
    }
}
