// Stand-in for the Alibaba SDK's webview.UiSettings: only a type here (callers pass null).
package com.alibaba.sdk.android.webview;

public class UiSettings {
}
