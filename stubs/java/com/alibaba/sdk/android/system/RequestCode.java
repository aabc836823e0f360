// Stand-in for the Alibaba SDK's system.RequestCode: the request code of the trade pages.
package com.alibaba.sdk.android.system;

public class RequestCode {
	public static final int OPEN_H5_TRADE = 10001;
}
