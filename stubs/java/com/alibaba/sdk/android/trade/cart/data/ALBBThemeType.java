// Stand-in for the Alibaba trade SDK's cart.data.ALBBThemeType: the cart page theme (its name goes into the URL).
package com.alibaba.sdk.android.trade.cart.data;

public enum ALBBThemeType {
	DEFAULT, DARK
}
