// Stand-in for the Alibaba trade SDK's model.H5ConfirmPageUrlResp: the answer to a confirm-page request.
package com.alibaba.sdk.android.trade.model;

public class H5ConfirmPageUrlResp {
	public boolean success;
	public String confirmPageURL;
	public String errorCode;
	public String errorMsg;
}
