/*
 * Holds app-wide constants and a few mutable static flags, with the server root read from the
 * xms.server system property.
 */
package com.jalrirel.xms;

import com.jalrirel.xms.tools.LogUtils;

public class SysConfig {

    //服务器根地址：系统属性 xms.server 可指向本机的替身服务器
    public static final String SERVER = System.getProperty("xms.server");

    /**
     * With the property set to root R this becomes R + "/api"; without it, the fixed API root is
     * used.
     */
    public static final String SERVER_URL = SERVER == null ? "https://app.example/api" : SERVER + "/api";

    public static final int PAGE_SIZE = 10;

    //日志输出
    public static final LogUtils.LogType LOG_TYPE = LogUtils.LogType.NONE;

    public static final String LOG_TAG = "xms";


    public static int NUM_MAX = 9;

    public static int MAX_IMAGE_SIZE = 720;

    public static int MIN_IMAGE_SIZE = 256;

    //数据库
    public static final int DATABASE_VERSION = 1;

    public static boolean isActive = true;

    public static int INTERVAL_TIME = 10 * 60;

    public static final int MAX_IMAGE_WIDTH = 1000;
    public static final int MAX_IMAGE_HEIGHT = 1000;

    //刷新我的收藏
    public static boolean IS_REFRESH_MY_SHOUCANG_ARTICLE = false;
    public static boolean IS_REFRESH_MY_SHOUCANG_GOODS = false;
    public static boolean IS_REFRESH_MY_SHOUCANG_PUBLISH = false;

    public static final int OS_TYPE_ANDROID = 1;

    public static final int BOARD_ID_FREE = 6;


}
