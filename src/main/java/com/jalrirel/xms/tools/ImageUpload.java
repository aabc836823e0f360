/*
 * Uploads a list of local images one at a time, either to OSS through MyApplication's OSS client
 * (newUploadImages) or through MyApplication.mediaService (uploadImages). Both methods use the
 * caller's uploadPaths as a queue. Each success sets a URL on the head ImageItem, appends that
 * item to urls, removes it from uploadPaths and calls the same method again for the next item.
 * When the queue is empty, onFinish receives urls. Progress arrives as an integer percentage
 * string, and a failure ends the chain through onError. Both caller lists are changed on
 * background threads while the chain runs.
 */
package com.jalrirel.xms.tools;

import android.os.SystemClock;
import android.util.Log;

import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.upload.UploadTask;
import com.alibaba.sdk.android.media.utils.FailReason;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.ui.imgs.util.ImageItem;

import java.io.File;
import java.util.ArrayList;

/**
 * 说明：图片上传
 */
public class ImageUpload {

    //任务的id
    public static String mTaskId ;
    //上传后保存在服务器上的文件名
    public String mFilePath;

    /**
     * Callbacks can run off the main thread. For example, the missing-mediaService error in
     * uploadImages fires on its worker thread, so UI work inside a listener has to be posted to
     * the main thread.
     */
    public interface OnStateListener {
        void onProgress(String info);

        void onError(String info);

        /**
         * Receives the same urls list the caller passed in, with one item appended for each
         * uploaded image.
         */
        void onFinish(ArrayList<ImageItem> info);
    }

    /**
     * 说明：上传图片到 OSS，逐张递归上传
     */
    public static void newUploadImages(final ArrayList<ImageItem> uploadPaths, final String dirName,final ArrayList<ImageItem> urls, final OnStateListener onStateListener) {
        LogUtils.e("xms", "上传的uploadPaths =  " + uploadPaths);
        // A null or empty uploadPaths, a null urls or an empty dirName reports onError and starts
        // nothing. This check also runs again before every recursive step.
        if (uploadPaths == null || uploadPaths.isEmpty() || urls == null || StringUtils.isEmpty(dirName)) {
            if (onStateListener != null) {
                onStateListener.onError("上传失败!上传参数错误");
            }
            return;
        }
        // 生成 自定义文件名
        String fileName = MyApplication.getInstance().getMyUserId() + System.currentTimeMillis();
        LogUtils.e("xms", "上传的fileName =  " + fileName);

        // If getOssClient() returns null, the method returns without calling the listener at all.
        if (MyApplication.getInstance().getOssClient() != null) {
            // this is the object name on aliyun
            PutObjectRequest put = new PutObjectRequest("gzxms", "test-oss/" + fileName + ".png", uploadPaths.get(0).getImagePath());

            // using asyncPutObject with an OSSProgressCallback instance, you can obtain the request progress
            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
                    if (onStateListener != null) {
                        // The percentage uses long integer division: 300 of 800 bytes gives 30000
                        // / 800 = 37, sent as "37".
                        onStateListener.onProgress(String.valueOf((currentSize * 100) / totalSize));
                    }

                }
            });

            new Thread() {
                @Override
                public void run() {
                    MyApplication.getInstance().getOssClient().asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                        @Override
                        public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                            Log.d("PutObject", "上传成功");
                            try {
                                // The head of the list is the image just uploaded, because every
                                // call uploads index 0 and removes it only after success. imageUrl
                                // returns an empty string on error, so in that case the item is
                                // still added, with an empty URL.
                                ImageItem imageItem = uploadPaths.get(0);
                                imageItem.setUrl(imageUrl(request.getObjectKey()));
                                urls.add(imageItem);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            //删除移除上一次上传的url
                            uploadPaths.remove(0);
                            //执行递归，循环上传多张图片
                            if (uploadPaths.size() > 0) {
                                //递归，循环上传
                                ImageUpload.newUploadImages(uploadPaths, dirName, urls, onStateListener);
                            } else {
                                //上传完毕
                                if (onStateListener != null) {
                                    onStateListener.onFinish(urls);
                                }
                            }
                        }

                        @Override
                        public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                            // request exception
                            if (onStateListener != null) {
                                // The chain stops here. The failed image stays at the head of
                                // uploadPaths, and images that succeeded earlier remain in urls.
                                onStateListener.onError("上传失败!");
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * 说明：上传图片
     * 备注：第二个参数为图片保存的目录
     */
    public static void uploadImages(final ArrayList<ImageItem> uploadPaths, final String dirName,final ArrayList<ImageItem> urls, final OnStateListener onStateListener) {
        LogUtils.e("xms","上传的uploadPaths =  "+ uploadPaths);
        if (uploadPaths == null || uploadPaths.isEmpty() || urls == null || StringUtils.isEmpty(dirName)) {
            if (onStateListener != null) {
                onStateListener.onError("上传失败!上传参数错误");
            }
            return;
        }

        // A new worker thread is started for every image in the chain, and each one builds its own
        // file name and options.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 生成 自定义文件名
                String fileName = MyApplication.getInstance().getMyUserId() + System.currentTimeMillis();
                LogUtils.e("xms","上传的fileName =  "+ fileName);
                File file = new File(uploadPaths.get(0).getImagePath());
                LogUtils.e("xms","上传的file =  "+ file);
                UploadOptions options = new UploadOptions.Builder()
                        // 设置上传任务的唯一标识，用于在上传过程中的回调中获取任务
                        .tag(String.valueOf(SystemClock.elapsedRealtime()))
                        //保存的目录
                        .dir(dirName)
                        // 文件名字，自定义的
                        .aliases(fileName)
                        .build();
                LogUtils.e("xms","上传的options =  "+ options);

                if (MyApplication.mediaService != null) {
                    // mTaskId is static and is overwritten by every upload, so it holds only the
                    // most recently started task.
                    mTaskId = MyApplication.mediaService.upload(file, "xms", options, new UploadListener() {

                        @Override
                        public void onUploading(UploadTask task) {
                            LogUtils.e("xms", "###########onUploading" + task.getCurrent() + "  " + task.getTotal());
                            if (onStateListener != null) {
                                // Same integer percentage as the OSS path: current 250 of total
                                // 1000 gives "25".
                                onStateListener.onProgress(String.valueOf((task.getCurrent() * 100) / task.getTotal()));
                            }
                        }

                        @Override
                        public void onUploadFailed(UploadTask task, FailReason failReason) {

                            UploadTask.Result result = task.getResult();
                            LogUtils.e("xms", "###########上传失败!" + (result == null ? "null" : result.requestId));
                            if (onStateListener != null) {
                                onStateListener.onError("上传失败!");
                            }

                        }

                        @Override
                        public void onUploadComplete(UploadTask task) {
                            LogUtils.e("xms", "上传成功! - " + (task.getResult().url + "\n" + task.getResult().requestId));

                            // Same queue step as the OSS path: the uploaded head item gets the
                            // service's URL, moves to urls and is removed before the next call.
                            ImageItem imageItem = uploadPaths.get(0);
                            imageItem.setUrl(task.getResult().url);
                            urls.add(imageItem);

                            //删除移除上一次上传的url
                            uploadPaths.remove(0);

                            //执行递归，循环上传多张图片
                            if(uploadPaths.size()>0){
                                //递归，循环上传
                                ImageUpload.uploadImages(uploadPaths,dirName,urls,onStateListener);
                            }else{
                                //上传完毕
                                if (onStateListener != null) {
                                    onStateListener.onFinish(urls);
                                }
                            }

                        }

                        @Override
                        public void onUploadCancelled(UploadTask task) {
                            // A cancel only logs, so the listener gets neither onFinish nor
                            // onError, and the remaining items stay in uploadPaths.
                            LogUtils.e("xms", "取消上传! - ");
                        }

                    });
                }else{
                    if (onStateListener != null) {
                        onStateListener.onError("上传失败! MyApplication.mediaService == null");
                    }
                }
            }
        }).start();
    }

    /**
     * 获取图片 URL
     */

    public static String imageUrl(String objectKey) {
        // The URL comes from the bucket "gzxms" and the object key. A null OSS client raises
        // NullPointerException here, which also ends in the empty string.
        try {
            // 获取访问URL
            // Any exception yields an empty string instead of propagating.
            return MyApplication.getInstance().getOssClient().presignPublicObjectURL("gzxms", objectKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
