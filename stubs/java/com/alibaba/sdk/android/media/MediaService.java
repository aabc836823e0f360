// Stand-in for the Alibaba media SDK's MediaService (the implementation is MediaServiceImpl).
package com.alibaba.sdk.android.media;

import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;

import java.io.File;

public interface MediaService {
	/** Starts an upload and returns its task id. */
	String upload(File file, String namespace, UploadOptions options, UploadListener listener);
}
