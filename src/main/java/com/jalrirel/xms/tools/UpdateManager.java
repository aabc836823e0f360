/*
 * Shows a new-version prompt from version data that setVersionInfo must supply before Run is
 * called, then downloads and installs the package. Run either shows a toast or opens a dialog
 * whose confirm button starts download. The download streams the file on a worker thread and posts
 * progress and the outcome back through a handler bound to the main looper. A finished file goes
 * to the package installer through a FileProvider URI. A failed forced update opens the prompt
 * again.
 */
package com.jalrirel.xms.tools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 说明：版本更新(0：无新版本，1：可忽略，2：必须更新)
 */
public class UpdateManager {

	private final Context mContext;
	/**
	 * Bound to the main looper, so progress and result updates posted from the download thread run
	 * on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int updateFlag;
	private String localVersionName;
	private String newVersionName;
	private String downloadUrl;

	public UpdateManager(Context c) {
		mContext = c;
	}

	public void setVersionInfo(int updateFlag, String localVersionName, String newVersionName, String downloadUrl) {
		this.updateFlag = updateFlag;
		this.localVersionName = localVersionName;
		this.newVersionName = newVersionName;
		this.downloadUrl = downloadUrl;
	}

	/**
	 * Flag 0 returns without a dialog; the up-to-date toast appears only when isAutoUpdate is
	 * false.
	 */
	public void Run(boolean isAutoUpdate) {
		if (updateFlag == 0) {
			if (!isAutoUpdate)
				Toast.makeText(mContext, "当前已是最新版本", Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle("发现新版本")
				.setMessage("当前版本：" + localVersionName + "\n最新版本：" + newVersionName)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download();
					}
				});
		// A forced update (flag 2) has no dismiss button and can't be cancelled; any other
		// non-zero flag adds a "以后再说" button that just closes the dialog.
		if (updateFlag == 2)
			builder.setCancelable(false);
		else
			builder.setNegativeButton("以后再说", null);
		builder.show();
	}

	/**
	 * 说明：下载APK到SD卡并启动安装
	 */
	private void download() {
		final ProgressDialog progress = new ProgressDialog(mContext);
		progress.setTitle("正在下载新版本");
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMax(100);
		progress.setCancelable(false);
		progress.show();
		final File apk = new File(SDTool.getInstance().getTempBase(), "xms_" + newVersionName + ".apk");
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
					// The server may send no length, which gives -1; the percent then stays 0 for
					// the whole download.
					final int total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(apk);
					byte[] buf = new byte[8192];
					int len, count = 0;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
						count += len;
						// The multiplication is done in long so that count*100 can't overflow int
						// on files above about 21 MB: 5,000,000 of 10,000,000 bytes gives 50.
						final int percent = total > 0 ? (int) (count * 100L / total) : 0;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								progress.setProgress(percent);
							}
						});
					}
					out.close();
					in.close();
					ok = true;
				} catch (Exception e) {
					LogUtils.e("xms", "下载新版本失败: " + e);
				}
				// Copied to a final local because the posted Runnable can capture only effectively
				// final values, and ok is reassigned.
				final boolean success = ok;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();
						if (success)
							install(apk);
						else {
							Toast.makeText(mContext, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
							// For a forced update the non-cancelable prompt is shown again, so the
							// user can only retry.
							if (updateFlag == 2)
								Run(true);
						}
					}
				});
			}
		}).start();
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The authority is the package name plus ".provider" and has to match the FileProvider the
		// app declares.
		intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", apk),
				"application/vnd.android.package-archive");
		// The read grant lets the installer open the content URI; NEW_TASK is needed when mContext
		// is not an Activity.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
