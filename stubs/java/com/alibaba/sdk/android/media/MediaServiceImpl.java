// Stand-in for the Alibaba media SDK's upload service: on a background thread it PUTs the file to
// SysConfig.SERVER (or https://app.example) + "/gzxms/media/<namespace>/<dir>/<aliases>", reports onUploading after each
// chunk, then onUploadComplete (result url = that URL, requestId = the task id) or onUploadFailed on any failure.
package com.alibaba.sdk.android.media;

import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.upload.UploadTask;
import com.alibaba.sdk.android.media.utils.FailReason;
import com.jalrirel.xms.SysConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class MediaServiceImpl implements MediaService {

	private static class Task implements UploadTask {
		long current, total;
		Result result;

		@Override
		public long getCurrent() {
			return current;
		}

		@Override
		public long getTotal() {
			return total;
		}

		@Override
		public Result getResult() {
			return result;
		}
	}

	@Override
	public String upload(final File file, String namespace, UploadOptions options, final UploadListener listener) {
		final String taskId = UUID.randomUUID().toString();
		final String url = (SysConfig.SERVER == null ? "https://app.example" : SysConfig.SERVER)
				+ "/gzxms/media/" + namespace + "/" + options.dir + "/" + options.aliases;
		final Task task = new Task();
		task.total = file.length();
		new Thread(() -> {
			FailReason fail = null;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("PUT");
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(task.total);
				try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0; ) {
						out.write(buf, 0, n);
						task.current += n;
						listener.onUploading(task);
					}
				}
				int code = conn.getResponseCode();
				conn.disconnect();
				if (code / 100 != 2)
					fail = new FailReason("HTTP " + code + " for PUT " + url);
			} catch (IOException e) {
				fail = new FailReason(e.toString());
			}
			if (fail != null) {
				listener.onUploadFailed(task, fail);
				return;
			}
			task.result = new UploadTask.Result();
			task.result.url = url;
			task.result.requestId = taskId;
			listener.onUploadComplete(task);
		}).start();
		return taskId;
	}
}
