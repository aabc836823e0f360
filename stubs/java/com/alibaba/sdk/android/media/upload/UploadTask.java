// Stand-in for the Alibaba media SDK's UploadTask: progress in bytes, and the result once complete.
package com.alibaba.sdk.android.media.upload;

public interface UploadTask {
	long getCurrent();

	long getTotal();

	/** null until the upload is complete. */
	Result getResult();

	class Result {
		public String url;
		public String requestId;
	}
}
