// Stand-in for the Alibaba SDK's ui.bus.UIBusRequest: what UIBus opens.
package com.alibaba.sdk.android.ui.bus;

import android.app.Activity;

import java.util.Map;

public class UIBusRequest {
	public Activity activity;
	public String url;
	public String[] preferredHandlers;
	public Map<String, Object> extraParams;
	public int scenario;
}
