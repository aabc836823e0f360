/*
 * Tests full-screen pictures, saving them to the SD card's download folder, reading a text file
 * from the card, and both upload entry points of ImageUpload. mountSdCard rebuilds the SDTool
 * singleton after mounting the card, so every test that needs the card calls it first. jpeg writes
 * plain JPEGs of a given size, get fetches a URL's bytes, and items wraps files into ImageItems
 * for the uploader. Upload records the uploader's callbacks, and its await polls until an error or
 * the finished list arrives. PublishJobsTest reuses mountSdCard, jpeg and get.
 */
package com.jalrirel.xms.ui.news;

import static com.jalrirel.xms.ui.news.CommunityJobsTest.feedRow;
import static com.jalrirel.xms.ui.news.CommunityJobsTest.newsTab;
import static com.jalrirel.xms.ui.news.CommunityJobsTest.selectTab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import com.jalrirel.xms.AppTest;
import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.SysConstants;
import com.jalrirel.xms.tools.ImageUpload;
import com.jalrirel.xms.tools.SDTool;
import com.jalrirel.xms.ui.ActivityMainTab;
import com.jalrirel.xms.ui.imgs.ActivityGallery2;
import com.jalrirel.xms.ui.imgs.util.ImageItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** J57 pictures full screen and saving one (ActivityGallery2, SDTool), J58 the upload tool (ImageUpload). */
public class ImageJobsTest extends AppTest {

    /**
     * Mounts this test's SD card and makes SDTool anew, as the app's start does: SDTool is a singleton that keeps the
     * card it found first, and an earlier test of this sandbox may have made it.
     */
    static void mountSdCard() throws Exception {
        // Order matters: the mounted state is set first, then the static field is cleared by
        // reflection, so the following getInstance builds an instance that sees the mounted card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field made = SDTool.class.getDeclaredField("mSDTool");
        made.setAccessible(true);
        // A null target is passed because the field is static.
        made.set(null, null);
        SDTool.getInstance();
    }

    /**
     * A new TYPE_INT_RGB image has all pixels zero, so the file is a black JPEG of exactly width
     * by height, and the parent folders are made before writing.
     */
    static File jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    static byte[] get(String url) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** What an upload reported: progress, the error, or the finished items. */
    static class Upload implements ImageUpload.OnStateListener {
        /**
         * error and done are volatile so that a write made on the uploader's thread is seen by the
         * polling loop in await, while progress is read only after await returns.
         */
        final ArrayList<String> progress = new ArrayList<>();
        volatile String error;
        volatile ArrayList<ImageItem> done;

        public void onProgress(String info) {
            progress.add(info);
        }

        public void onError(String info) {
            error = info;
        }

        public void onFinish(ArrayList<ImageItem> info) {
            done = info;
        }

        /**
         * Returns once either outcome is set, and returns this so a call can chain into .error.
         */
        Upload await() {
            waitFor(() -> error != null || done != null);
            return this;
        }
    }

    /**
     * Only the image path is set on each item.
     */
    static ArrayList<ImageItem> items(File... files) {
        ArrayList<ImageItem> items = new ArrayList<>();
        for (File file : files) {
            ImageItem item = new ImageItem();
            item.setImagePath(file.getPath());
            items.add(item);
        }
        return items;
    }

    @Test
    public void aFeedPictureOpensFullScreenAndIsSavedToTheDownloadFolder() throws Exception {
        mountSdCard();
        ActivityMainTab main = newsTab().get();
        feedRow(main, "新手机到手");
        selectTab(main, R.id.tabs, 1);
        // The picture grid is looked up inside the post's row after switching to the second circle
        // tab.
        GridView pictures = feedRow(main, "周末看什么电影").findViewById(R.id.post_item_gridview);
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        ActivityGallery2 gallery = next(main, ActivityGallery2.class);

        click(gallery, R.id.download_img);
        waitForToast("图片地址->/SD卡/星梦新闻图片/");
        File[] saved = new File(Environment.getExternalStorageDirectory(), SysConstants.PATH_DOWNLOAD).listFiles();
        assertEquals(1, saved.length);
        // A non-zero length shows that bytes were written, not just an empty file created.
        assertTrue(saved[0].length() > 0);
    }

    @Test
    public void aPictureThatCannotBeWrittenIsReportedNotSaved() throws Exception {
        mountSdCard();
        ActivityGallery2 gallery = Robolectric.buildActivity(ActivityGallery2.class, new Intent()
                .putExtra("list", new ArrayList<>(Arrays.asList(SysConfig.SERVER + "/img/board1.png")))).setup().get();
        File folder = new File(Environment.getExternalStorageDirectory(), SysConstants.PATH_DOWNLOAD);
        // The files are removed first because File.delete removes only an empty directory.
        for (File f : folder.listFiles()) f.delete();
        folder.delete(); // the download folder is gone
        click(gallery, R.id.download_img);
        waitForToast("图片保存失败");
    }

    @Test
    public void aGalleryWithoutPicturesClosesAndAPictureThatWontLoadIsNotSaved() throws Exception {
        mountSdCard();
        ActivityGallery2 empty = Robolectric.buildActivity(ActivityGallery2.class,
                new Intent().putExtra("list", new ArrayList<String>())).setup().get();
        // An empty picture list makes the screen toast and finish during setup.
        assertEquals("没有图片~", lastToast());
        assertTrue(empty.isFinishing());

        ActivityGallery2 gallery = Robolectric.buildActivity(ActivityGallery2.class, new Intent()
                .putExtra("list", new ArrayList<>(Arrays.asList(SysConfig.SERVER + "/gzxms/none.png")))).setup().get();
        click(gallery, R.id.download_img);
        waitForToast("图片保存失败");
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), SysConstants.PATH_DOWNLOAD).listFiles().length);
    }

    @Test
    public void aTextFileOnTheCardIsReadAsUtf8() throws Exception {
        mountSdCard();
        File file = new File(Environment.getExternalStorageDirectory(), "xms/说明.txt");
        file.getParentFile().mkdirs();
        // The text is written as UTF-8 bytes, so readSDFile must decode UTF-8 to return the same
        // string.
        Files.write(file.toPath(), "星梦新闻 xms".getBytes(StandardCharsets.UTF_8));
        assertEquals("星梦新闻 xms", SDTool.getInstance().readSDFile(file.getPath()));
    }

    @Test
    public void picturesGoToTheOssBucketOneAfterAnotherAndAreServedFromThere() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Two different sizes give different bytes, so comparing done.get(0) with the first file
        // and done.get(1) with the second also checks the order.
        File first = jpeg(new File(dir, "a.jpg"), 640, 480), second = jpeg(new File(dir, "b.jpg"), 300, 500);
        ArrayList<ImageItem> queue = items(first, second);
        Upload upload = new Upload();
        ImageUpload.newUploadImages(queue, "article/user_article/test", new ArrayList<>(), upload);
        upload.await();

        assertEquals(null, upload.error);
        assertEquals(2, upload.done.size());
        // The upload drains the caller's list as it goes, so the queue ends empty.
        assertTrue(queue.isEmpty());
        // The last progress report is "100".
        assertEquals("100", upload.progress.get(upload.progress.size() - 1));
        assertTrue(upload.done.get(0).getUrl().contains("/gzxms/test-oss/"));
        // Byte-for-byte equality shows that this entry point stores the file without re-encoding
        // it.
        assertArrayEquals(Files.readAllBytes(first.toPath()), get(upload.done.get(0).getUrl()));
        assertArrayEquals(Files.readAllBytes(second.toPath()), get(upload.done.get(1).getUrl()));
    }

    @Test
    public void anUploadWithWrongArgumentsOrAMissingFileReportsAnError() throws Exception {
        ArrayList<ImageItem> one = items(jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg"), 10, 10));
        Upload noItems = new Upload(), noUrls = new Upload(), noDir = new Upload(), missing = new Upload();
        // These three argument errors are checked without await, so each must be reported before
        // newUploadImages returns.
        ImageUpload.newUploadImages(new ArrayList<>(), "dir", new ArrayList<>(), noItems);
        ImageUpload.newUploadImages(one, "dir", null, noUrls);
        ImageUpload.newUploadImages(one, "", new ArrayList<>(), noDir);
        for (Upload u : new Upload[]{noItems, noUrls, noDir}) assertEquals("上传失败!上传参数错误", u.error);

        // A missing file is reported only after the upload starts, hence the await.
        ImageUpload.newUploadImages(items(new File("/no/such.jpg")), "dir", new ArrayList<>(), missing);
        assertEquals("上传失败!", missing.await().error);
    }

    @Test
    public void theMediaServiceUploadGoesToTheMediaStandInAndReportsAMissingFile() throws Exception {
        File picture = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "m.jpg"), 200, 100);
        Upload upload = new Upload();
        // uploadImages is a separate entry point, and its URLs lie under the server's media path
        // with the given "avatar" folder.
        ImageUpload.uploadImages(items(picture), "avatar", new ArrayList<>(), upload);
        upload.await();
        assertEquals(null, upload.error);
        String url = upload.done.get(0).getUrl();
        assertTrue(url, url.startsWith(SysConfig.SERVER + "/gzxms/media/xms/avatar/"));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), get(url));

        Upload missing = new Upload();
        ImageUpload.uploadImages(items(new File("/no/such.jpg")), "avatar", new ArrayList<>(), missing);
        assertEquals("上传失败!", missing.await().error);
    }
}
