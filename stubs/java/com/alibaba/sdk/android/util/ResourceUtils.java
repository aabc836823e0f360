// Stand-in for the Alibaba SDK's util.ResourceUtils: a string resource of the app, looked up by name.
package com.alibaba.sdk.android.util;

import android.content.Context;

public class ResourceUtils {
	public static String getString(String resName) {
		Context context = CommonUtils.getApplication();
		return context.getString(context.getResources().getIdentifier(resName, "string", context.getPackageName()));
	}
}
