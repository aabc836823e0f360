// Stand-in for the Alibaba SDK's model.Result: a success flag and the data it carries.
package com.alibaba.sdk.android.model;

public class Result<T> {
	private final boolean success;
	public final T data;

	public Result(boolean success, T data) {
		this.success = success;
		this.data = data;
	}

	public boolean isSuccess() {
		return success;
	}
}
