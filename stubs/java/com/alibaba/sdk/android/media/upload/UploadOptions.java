// Stand-in for the Alibaba media SDK's UploadOptions: the target dir and file name (aliases) of an upload.
package com.alibaba.sdk.android.media.upload;

public class UploadOptions {
	public final String dir, aliases;

	private UploadOptions(Builder b) {
		dir = b.dir;
		aliases = b.aliases;
	}

	public static class Builder {
		private String dir, aliases;

		/** The task tag; the stand-in does not need it. */
		public Builder tag(String tag) {
			return this;
		}

		public Builder dir(String dir) {
			this.dir = dir;
			return this;
		}

		public Builder aliases(String aliases) {
			this.aliases = aliases;
			return this;
		}

		public UploadOptions build() {
			return new UploadOptions(this);
		}
	}
}
