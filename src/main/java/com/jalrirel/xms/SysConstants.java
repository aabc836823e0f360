/*
 * Gathers app-wide constants as fields of an interface, which Java makes implicitly public static
 * final: the preferences name, storage paths and database file name, charset, error codes with
 * their messages, broadcast actions, server endpoint paths, JSON keys and result codes. Classes
 * use them through the interface name or by implementing it. These are compile-time constants, so
 * Java copies their values into each class that uses them, and changing one means recompiling
 * those classes as well.
 */
package com.jalrirel.xms;

/**
 * Declares no methods. Each string or int here is a constant that callers read and never assign.
 */
public interface SysConstants {


    //S Sharedpreferences name
    String SHARED_PREFERENCES_NAME = "xms";
    //E Sharedpreferences name

    //S File name and path
    String PATH_ROOT = "/xms/";
    /**
     * Built from PATH_ROOT: "/xms/" + "image/" gives "/xms/image/". Each path starts and ends with
     * a slash, so a file name can be appended straight to it.
     */
    String PATH_IMAGE = PATH_ROOT + "image/";
    String DATABASE_NAME = "xms.db";
    /**
     * Not built from PATH_ROOT, so this names its own top-level folder rather than one under
     * "/xms/".
     */
    String PATH_DOWNLOAD = "/星梦新闻图片/";
    String PATH_TEMP = PATH_ROOT + "temp/";
    //E File name and path

    //S Var define
    String CHARSET = "utf-8";
    //E Var define

    //S Error name
    int ERROR_NET = -101;
    /**
     * Each negative error code is paired with the message on the next line. The codes -101, -102
     * and -103 do not clash with RESULT_FAIL (-1), RESULT_PROGRESS (0) or RESULT_SUCCESS (200).
     */
    String ERROR_NET_MSG = "操作失败! 请检查网络~";

    int ERROR_SERVER = -102;
    String ERROR_SERVER_MSG = "操作失败! 服务器故障~";

    int ERROR_JSON = -103;
    String ERROR_JSON_MSG = "操作失败! 数据格式问题~";
    //E Error name

    //S Broadcast action
    String BROADCAST_ACTION_REFRESH_MSG = "broadcast_action_refresh_msg";
    /**
     * A broadcast is matched only by the exact action string, so sender and receiver must both use
     * these constants.
     */
    String BROADCAST_ACTION_LOCATION = "broadcast_action_location";
    //E Broadcast action

    //S Send to server method name
    String METHOD_REGISTER = "/user/login/reg.json";
    String METHOD_LOGIN = "/user/login/check.json";
    String METHOD_LOGIN_THIRD_PARTY = "/user/login/check_qq.json";
    String METHOD_LOGOUT = "/user/login/logout.json";
    String METHOD_FORGET_PSD = "/user/verify/find_pwd.json";

    String METHOD_GET_USER_INFO = "/user/info/get.json";
    String METHOD_MODIFY_INFO_EXT = "/user/info/edit_ext.json";

    String METHOD_GET_MY_INFO = "/user/info/my/info.json";
    String METHOD_MODIFY_INFO = "/user/info/edit.json";
    String METHOD_GET_MY_ARTICLES = "/user/info/my/article_list.json";
    String METHOD_GET_MY_ATTENTION = "/user/info/my/attention_list.json";
    String METHOD_GET_MY_COMMENT = "/user/info/my/comment_list.json";
    String METHOD_GET_MY_FANS = "/user/info/my/fans_list.json";

    String METHOD_GET_HOME_INFO = "/article/info/home.json";
    String METHOD_GET_ARTICLES_BY_TYPE = "/article/info/home_hot.json";
    String METHOD_GET_ARTICLE_DETAIL = "/article/mix_article.json";
    String METHOD_GET_ARTICLE_COMMENT = "/article/refresh_comment.json";
    /**
     * Most actions come in pairs, where a "cancel_" path undoes the other, as with shoucang,
     * praise, collect and attention.
     */
    String METHOD_SHOUCANG_ARTICLE = "/shoucang/shoucang_article.json";
    String METHOD_SHOUCANG_ARTICLE_CANCEL = "/shoucang/cancel_shoucang_article.json";
    String METHOD_PUT_COMMENT_ARTICLE = "/article/put_comment.json";

    String METHOD_GET_BOARD = "/board/all.json";

    String METHOD_PRAISE_COMMENT_ARTICLE = "/article/praise_comment.json";
    String METHOD_PRAISE_COMMENT_ARTICLE_CANCEL = "/article/cancel_praise_comment.json";
    String METHOD_SHOUCANG_GOODS = "/shoucang/shoucang_goods.json";
    String METHOD_SHOUCANG_GOODS_CANCEL = "/shoucang/cancel_shoucang_goods.json";
    String METHOD_PUT_COMMENT_GOODS = "/goods/put_comment.json";
    String METHOD_PRAISE_COMMENT_GOODS = "/goods/praise_comment.json";
    String METHOD_PRAISE_COMMENT_GOODS_CANCEL = "/goods/cancel_praise_comment.json";

    String METHOD_ATTENTIOIN_TAGS = "/user/info/attention_tags.json";
    String METHOD_ATTENTIOIN_TAGS_CANCEL = "/user/info/cancel_attention_tags.json";
    String METHOD_ATTENTIOIN_USER = "/user/info/attention.json";
    String METHOD_ATTENTIOIN_USER_CANCEL = "/user/info/cancel_attention.json";

    String METHOD_PUBLISH_CARD = "/article/put.json";
    String METHOD_GET_PUBLISH_ARTICLE_DETAIL = "/article/article.json";
    String METHOD_DELETE_PUBLISH_ARTICLE = "/article/del.json";

    String METHOD_SEARCH_HOME = "/search/keyword/home.json";
    String METHOD_SEARCH_BY_TYPE = "/search/keyword/type.json";

    String METHOD_GET_GIFTS = "/gift/info/get_list.json";
    String METHOD_GET_GIFT_INFO = "/gift/info/get_gift.json";
    String METHOD_GET_USER_APPLY_GIFT = "/gift/info/user_apply.json";
    String METHOD_PICK_GIFT = "/gift/info/pick_gift.json";

    /**
     * Although named for praise, this reuses the shoucang list path.
     */
    String METHOD_GET_MY_PRAISE = "/shoucang/shoucang_list.json";

    String METHOD_CHECK_INVITE_CODE = "/user/invite/put_code.json";
    String METHOD_GET_INVITE_CODE = "/user/invite/get_code.json";

    String METHOD_GET_TASK = "/user/task/get_task.json";
    String METHOD_PICK_TASK = "/user/task/pick_task.json";
    String METHOD_SIGN = "/user/sign.json";

    String METHOD_REPORT = "/share/tipoff.json";
    String METHOD_SHARE = "/share/put.json";

    String METHOD_COLLECT_ARTICLE = "/article/collect.json";
    String METHOD_COLLECT_ARTICLE_CANCEL = "/article/cancel_collect.json";

    String METHOD_GET_GOODS = "/goods/home.json";
    String METHOD_GET_GOOD_DETAIL = "/goods/goods.json";
    String METHOD_GET_GOODS_COMMENT = "/goods/refresh_comment.json";
    String METHOD_COLLECT_GOODS = "/goods/collect.json";
    String METHOD_COLLECT_GOODS_CANCEL = "/goods/cancel_collect.json";

    String METHOD_READ_MSG = "/message/read_message.json";
    String METHOD_GET_MY_MSG = "/message/user_message.json";
    String METHOD_DELETE_MSG = "/message/del_all_message.json";

    String METHOD_CHECK_VERSION = "/user/version.json";

    //E Send to server method name

    //S JSON key
    String KEY_CHECK = "check";
    /**
     * These values are the literal JSON field names, so renaming one changes which field is read
     * or written. For example, the user id appears under "u_id".
     */
    String KEY_DATA = "data";
    String KEY_ITEM = "item";
    String KEY_LIST = "list";
    String KEY_MSG = "msg";
    String KEY_RESULT = "result";

    String KEY_TOKEN_ID = "t_id";
    String KEY_USER_ID = "u_id";
    String KEY_LONGITUDE = "longitude";
    String KEY_LATITUDE = "latitude";
    String KEY_TOKEN = "token";
    String KEY_OS_TYPE = "os_type";
    String KEY_VERSION_NO = "version_no";
    String KEY_TYPE = "type";
    String KEY_URL = "url";
    String KEY_RANDOM = "random";
    //E JSON key

    //S Result code
    int RESULT_SUCCESS = 200;
    int RESULT_FAIL = -1;
    int RESULT_PROGRESS = 0;
    //E Result code
}
