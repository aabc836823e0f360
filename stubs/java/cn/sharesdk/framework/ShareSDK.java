// Stand-in for ShareSDK's entry point: gives the sign-in stand-ins of the three platforms the app uses.
package cn.sharesdk.framework;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {
	public static Platform getPlatform(String name) {
		switch (name) {
			case SinaWeibo.NAME:
				return new SinaWeibo();
			case QQ.NAME:
				return new QQ();
			case Wechat.NAME:
				return new Wechat();
			default:
				return null;
		}
	}
}
