// Stand-in for the Alibaba trade SDK's obfuscated impl.e: the logger (m) and config values (a) of TradeSdkContext.
package com.alibaba.sdk.android.trade.impl;

public class e {
	public static final TradeSdkContext.Logger m = TradeSdkContext.logger;
	public static final TradeSdkContext.Configs a = TradeSdkContext.configs;
}
