/*
 * Builds form-style parameter strings for each server call and sends them through one helper,
 * doNet, which wraps NetConnection and turns its JSON reply into a simpler string-based Callback.
 * Every public method collects key=value pairs in a StringBuffer joined by '&', adds the token
 * read from MyApplication where the call uses one, and hands an endpoint path plus the finished
 * string to doNet. doNet reads the reply's result code. On success it passes the data member as
 * text to onSuccess; otherwise it passes result and msg to onFail. Failures that NetConnection
 * reports itself pass straight through. Free-text fields such as titles, content, names and
 * keywords get '+' swapped for a fullwidth plus and are URL-encoded as UTF-8, while ids and
 * numbers are appended as given.
 */
package com.jalrirel.xms.net;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.SysConstants;
import com.jalrirel.xms.tools.StringUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Holds no state: every member is static and each call builds its own buffer. Calls share nothing
 * here except the token, which is read from MyApplication at the moment each parameter string is
 * built.
 */
public class NetManager {
    /**
     * -103数据格式问题
     */
    public interface Callback {

        /**
         * Receives the reply's data member as read by optString in doNet. A reply without data
         * arrives as an empty string, and a JSON object or array arrives as its text form for the
         * caller to parse.
         */
        void onSuccess(String resultObject);

        /**
         * errorCode has three sources. It is the server's result value when the reply was read but
         * was not a success, NetConnection's own code when the request failed there, or
         * SysConstants.ERROR_JSON when handling the reply threw. errorInfo comes from msg, from
         * NetConnection or from ERROR_JSON_MSG in the same three cases.
         */
        void onFail(int errorCode, String errorInfo);
    }

    /**
     * 注册
     */
    public static void register(String aTel, String aPsd, String aValidNum, Callback aCallback) {
        // Builds user_tel, user_pwd and code in that order with no URL encoding. For example,
        // register("123", "pw", "9", cb) sends user_tel=123&user_pwd=pw&code=9, and a null
        // argument is appended by StringBuffer as the text null.
        StringBuffer requestParams = new StringBuffer();
        requestParams.append("user_tel=").append(aTel).append("&");
        requestParams.append("user_pwd=").append(aPsd).append("&");
        requestParams.append("code=").append(aValidNum);
        doNet("/user/login/reg.json", requestParams.toString(), aCallback);
    }
    
    /**
     * 忘记密码
     */
    public static void forgetPsd(String aTel, String aPsd, String aValidNum, Callback aCallback) {
        // Uses the same three keys in the same order as register and sends them to find_pwd.json.
        // The values are raw, so the caller must supply them in the form the server expects.
        StringBuffer requestParams = new StringBuffer();
        requestParams.append("user_tel=").append(aTel).append("&");
        requestParams.append("user_pwd=").append(aPsd).append("&");
        requestParams.append("code=").append(aValidNum);
        doNet("/user/verify/find_pwd.json", requestParams.toString(), aCallback);
    }

    /**
     * 登录
     */
    public static void login(String aTel, String aPsd, Callback aCallback) {
        // Sends only user_tel and user_pwd and no token, e.g. user_tel=123&user_pwd=pw.
        StringBuffer requestParams = new StringBuffer();
        requestParams.append("user_tel=").append(aTel).append("&");
        requestParams.append("user_pwd=").append(aPsd);
        doNet("/user/login/check.json", requestParams.toString(), aCallback);
    }

    /**
     * 第3方登陆
     */
    public static void loginThirdParty(String aOpenId, String aAccessToken, int aType, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        // type is the int aType written as decimal text, while open_id and access_token go out
        // unencoded. For example, ("o1", "t1", 2) gives open_id=o1&access_token=t1&type=2.
        requestParams.append("open_id=").append(aOpenId).append("&");
        requestParams.append("access_token=").append(aAccessToken).append("&");
        requestParams.append("type=").append(aType);
        doNet("/user/login/check_qq.json", requestParams.toString(), aCallback);
    }

    /**
     * 获取我的信息
     */
    public static void getMyInfo(Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        // The token is the only parameter. It is read from MyApplication on every call, so a token
        // stored there later is picked up by the next request.
        requestParams.append("token=").append(MyApplication.getInstance().getToken());
        doNet("/user/info/my/info.json", requestParams.toString(), aCallback);
    }

    /**
     * 退出登录
     */
    public static void logout(Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        // Only sends the current token. Nothing in this method changes the token held by
        // MyApplication, so any local sign-out work is left to the caller's callback.
        requestParams.append("token=").append(MyApplication.getInstance().getToken());
        doNet("/user/login/logout.json", requestParams.toString(), aCallback);
    }

    /**
     * 获取首页信息
     */
    public static void getHomeInfo(int aBegin, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        // Token comes first and begin second, with aBegin appended as decimal text. For a token T,
        // getHomeInfo(20, cb) sends token=T&begin=20.
        requestParams.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestParams.append("begin=").append(aBegin);
        doNet("/article/info/home.json", requestParams.toString(), aCallback);
    }

    public static void getPublishArticleDetail(String aArticleId, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        // The try covers only the appends, not doNet. If building throws, the exception is printed
        // and doNet still runs with whatever was already in the buffer, for example article_id=5&
        // with no token.
        try {
            requestParams.append("article_id=").append(aArticleId).append("&");
            requestParams.append("token=").append(MyApplication.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        doNet("/article/article.json", requestParams.toString(), aCallback);
    }

    /**
     * Uses the same article_id-then-token layout as getPublishArticleDetail and sends it to
     * del.json. If an append throws, the partly built string is sent in the same way.
     */
    public static void deletePublishArticle(String aArticleId, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        try {
            requestParams.append("article_id=").append(aArticleId).append("&");
            requestParams.append("token=").append(MyApplication.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        doNet("/article/del.json", requestParams.toString(), aCallback);
    }

    /**
     * Uses the same layout again and sends it to mix_article.json. The three article calls above
     * differ only in their path.
     */
    public static void getArticlesDetail(String aArticleId, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        try {
            requestParams.append("article_id=").append(aArticleId).append("&");
            requestParams.append("token=").append(MyApplication.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        doNet("/article/mix_article.json", requestParams.toString(), aCallback);
    }

    public static void getArticlesComment(String aArticleId, int aBegin, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        try {
            requestParams.append("article_id=").append(aArticleId).append("&");
            // "&token=" is appended as one piece after begin. With id 7 and begin 0, the result is
            // article_id=7&begin=0&token=T.
            requestParams.append("begin=").append(aBegin).append("&token=");
            requestParams.append(MyApplication.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        doNet("/article/refresh_comment.json", requestParams.toString(), aCallback);
    }

    /**
     * Mirrors getArticlesComment, with goods_id in place of article_id and the goods path,
     * including the partial-buffer behaviour when an append throws.
     */
    public static void getGoodsComment(String aGoodsId, int aBegin, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        try {
            requestParams.append("goods_id=").append(aGoodsId).append("&");
            requestParams.append("begin=").append(aBegin).append("&token=");
            requestParams.append(MyApplication.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        doNet("/goods/refresh_comment.json", requestParams.toString(), aCallback);
    }

    /**
     * Unlike the comment calls, the token leads here: token, then begin, then type, e.g.
     * token=T&begin=0&type=3.
     */
    public static void getArticlesByType(int aType, int aBegin, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        requestParams.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestParams.append("begin=").append(aBegin).append("&");
        requestParams.append("type=").append(aType);
        doNet("/article/info/home_hot.json", requestParams.toString(), aCallback);
    }

    public static void getArticlesByTag(String aArticleTag, int aBegin, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        try {
            // The tag has each '+' swapped for the fullwidth plus U+FF0B and is then URL-encoded
            // as UTF-8. So a tag a+b goes out as a%EF%BC%8Bb, and a space becomes '+'.
            requestParams.append("tags=").append(URLEncoder.encode(aArticleTag.replace('+', '＋'), "UTF-8")).append("&");
            requestParams.append("begin=").append(aBegin).append("&token=");
            requestParams.append(MyApplication.getInstance().getToken());
            // doNet sits inside the try here, unlike in the article-detail calls. A null tag or
            // any other failure while building means no request is made and no callback fires.
            doNet("/search/keyword/article_tags.json", requestParams.toString(), aCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void searchHome(String aKeyWords, int aBegin, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        try {
            // The keyword gets the same '+' swap and UTF-8 encoding as tags. A null keyword throws
            // before doNet, so the callback is never called.
            requestParams.append("keyword=").append(URLEncoder.encode(aKeyWords.replace('+', '＋'), "UTF-8")).append("&");
            requestParams.append("begin=").append(aBegin).append("&token=");
            requestParams.append(MyApplication.getInstance().getToken());
            doNet("/search/keyword/home.json", requestParams.toString(), aCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void searchByType(String aKeyWords, int aType, int aBegin, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        try {
            // Sends keyword, type, begin and token in that order. Only keyword is encoded; the two
            // ints are written as decimal text.
            requestParams.append("keyword=").append(URLEncoder.encode(aKeyWords.replace('+', '＋'), "UTF-8")).append("&");
            requestParams.append("type=").append(aType).append("&");
            requestParams.append("begin=").append(aBegin).append("&");
            requestParams.append("token=").append(MyApplication.getInstance().getToken());
            doNet("/search/keyword/type.json", requestParams.toString(), aCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends no parameters and no token: the buffer stays empty, so doNet receives an empty string.
     * The three tag calls below and getBoard do the same with their own paths.
     */
    public static void getArticleHotTag(Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        doNet("/tag/hot_article.json", requestParams.toString(), aCallback);
    }

    public static void getArticleAllTag(Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        doNet("/tag/article.json", requestParams.toString(), aCallback);
    }

    public static void getGoodsHotTag(Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        doNet("/tag/hot_item.json", requestParams.toString(), aCallback);
    }

    public static void getGoodsAllTag(Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        doNet("/tag/item.json", requestParams.toString(), aCallback);
    }

    /**
     * Sends begin first, then token, e.g. begin=0&token=T.
     */
    public static void getGoodsList(int aBegin, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        requestParams.append("begin=").append(aBegin).append("&token=");
        requestParams.append(MyApplication.getInstance().getToken());
        doNet("/goods/home.json", requestParams.toString(), aCallback);
    }

    public static void getGoodsByTag(String aGoodsTag, int aCondition, int aBegin, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        try {
            requestParams.append("tags=").append(URLEncoder.encode(aGoodsTag.replace('+', '＋'), "UTF-8")).append("&");
            // orderby is fixed at 0 and only condition_type varies, taken from aCondition. For
            // example, ("x", 2, 10) yields tags=x&condition_type=2&orderby=0&begin=10&token=T.
            requestParams.append("condition_type=").append(aCondition).append("&").append("orderby=").append(0).append("&");
            requestParams.append("begin=").append(aBegin).append("&token=");
            requestParams.append(MyApplication.getInstance().getToken());
            doNet("/search/keyword/goods_tags.json", requestParams.toString(), aCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * goods_id goes out unencoded, followed by the token. There is no try, so anything thrown
     * while building reaches the caller instead of being printed.
     */
    public static void getGoodsDetail(String aGoodsId, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        requestParams.append("goods_id=").append(aGoodsId).append("&token=");
        requestParams.append(MyApplication.getInstance().getToken());
        doNet("/goods/goods.json", requestParams.toString(), aCallback);
    }

    public static void getBoard(Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        doNet("/board/all.json", requestParams.toString(), aCallback);
    }

    /**
     * aBoardId and aBegin are ints written as decimal text, e.g. board_id=1&begin=0&token=T, sent
     * to circle/all.json.
     */
    public static void getArticleAll(int aBoardId, int aBegin, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        requestParams.append("board_id=").append(aBoardId).append("&");
        requestParams.append("begin=").append(aBegin).append("&token=");
        requestParams.append(MyApplication.getInstance().getToken());
        doNet("/circle/all.json", requestParams.toString(), aCallback);
    }

    /**
     * This call and the next three list calls share the token-then-begin layout and differ only in
     * their path.
     */
    public static void getMyAttention(int aBegin, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        requestParams.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestParams.append("begin=").append(aBegin);
        doNet("/user/info/my/attention_list.json", requestParams.toString(), aCallback);
    }

    public static void getMyFans(int aBegin, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        requestParams.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestParams.append("begin=").append(aBegin);
        doNet("/user/info/my/fans_list.json", requestParams.toString(), aCallback);
    }

    public static void getMyArticles(int aBegin, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        requestParams.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestParams.append("begin=").append(aBegin);
        doNet("/user/info/my/article_list.json", requestParams.toString(), aCallback);
    }

    public static void getMyPraise(int aBegin, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        requestParams.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestParams.append("begin=").append(aBegin);
        doNet("/shoucang/shoucang_list.json", requestParams.toString(), aCallback);
    }

    /**
     * user_id is appended raw after the token.
     */
    public static void getUserInfo(String aUserId, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        requestParams.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestParams.append("user_id=").append(aUserId);
        doNet("/user/info/get.json", requestParams.toString(), aCallback);
    }

    /**
     * Sends circle_id, taken from aCircleId, together with begin and token to circle/circle.json.
     */
    public static void getArticleById(int aCircleId, int aBegin, Callback aCallback) {
        StringBuffer requestParams = new StringBuffer();
        requestParams.append("circle_id=").append(aCircleId).append("&");
        requestParams.append("begin=").append(aBegin).append("&token=");
        requestParams.append(MyApplication.getInstance().getToken());
        doNet("/circle/circle.json", requestParams.toString(), aCallback);
    }

    /**
     * aArtTitle is sent as art_title. Any null text argument makes replace throw, so the post is
     * not sent and no callback fires.
     */
    public static void publishCard(String aArtTitle, String aArtContent, int aBoardId, int aCircleId, String aImgList,
            Callback aCallback) {
        try {
            StringBuffer requestBuffer = new StringBuffer();
            requestBuffer.append("art_title=").append(URLEncoder.encode(aArtTitle.replace('+', '＋'), "UTF-8")).append("&");
            requestBuffer.append("art_content=").append(URLEncoder.encode(aArtContent.replace('+', '＋'), "UTF-8")).append("&");
            // The art_tags key is sent on every post with an empty value.
            requestBuffer.append("art_tags=").append("").append("&");
            requestBuffer.append("board_id=").append(aBoardId).append("&");
            requestBuffer.append("circle_id=").append(aCircleId);
            // img_list is the only optional key. When StringUtils.isEmpty reports aImgList as
            // empty, the key and its '&' are both left out. It is encoded without the '+' swap
            // applied to title and content, so a '+' in it reaches the server as %2B.
            if (!StringUtils.isEmpty(aImgList)) {
                requestBuffer.append("&");
                requestBuffer.append("img_list=").append(URLEncoder.encode(aImgList, "UTF-8"));
            }
            // The token is appended last, after the optional img_list, with its own leading '&',
            // so it is separated correctly whether or not img_list was added.
            requestBuffer.append("&").append("token=").append(MyApplication.getInstance().getToken());
            doNet("/article/put.json", requestBuffer.toString(), aCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The user id travels as attention_id after the token. attentionUserCancel sends the same
     * layout to cancel_attention.json.
     */
    public static void attentionUser(String aUserId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("attention_id=").append(aUserId);
        doNet("/user/info/attention.json", requestBuffer.toString(), aCallback);
    }

    public static void attentionUserCancel(String aUserId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("attention_id=").append(aUserId);
        doNet("/user/info/cancel_attention.json", requestBuffer.toString(), aCallback);
    }

    /**
     * Tags are sent under the same attention_id key as user ids and are appended without URL
     * encoding, unlike the tag text in getArticlesByTag.
     */
    public static void attentionTags(String aTags, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("attention_id=").append(aTags);
        doNet("/user/info/attention_tags.json", requestBuffer.toString(), aCallback);
    }

    public static void attentionTagsCancel(String aTags, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("attention_id=").append(aTags);
        doNet("/user/info/cancel_attention_tags.json", requestBuffer.toString(), aCallback);
    }

    public static void getInviteCode(Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken());
        doNet("/user/invite/get_code.json", requestBuffer.toString(), aCallback);
    }

    /**
     * invite_code is appended raw after the token, while getInviteCode above sends the token
     * alone.
     */
    public static void checkInviteCode(String aInviteCode, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("invite_code=").append(aInviteCode);
        doNet("/user/invite/put_code.json", requestBuffer.toString(), aCallback);
    }

    public static void getTask(Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken());
        doNet("/user/task/get_task.json", requestBuffer.toString(), aCallback);
    }

    /**
     * task_id is the int aTaskId written as decimal text, following the token.
     */
    public static void pickTask(int aTaskId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("task_id=").append(aTaskId);
        doNet("/user/task/pick_task.json", requestBuffer.toString(), aCallback);
    }

    /**
     * Sends the token, then begin as decimal text, e.g. token=T&begin=0.
     */
    public static void getGifts(int aBegin, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("begin=").append(aBegin);
        doNet("/gift/info/get_list.json", requestBuffer.toString(), aCallback);
    }

    /**
     * gift_id is appended raw. getGiftInfo below builds the identical string for a different path.
     */
    public static void pickGift(String aGiftId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("gift_id=").append(aGiftId);
        doNet("/gift/info/pick_gift.json", requestBuffer.toString(), aCallback);
    }

    public static void getGiftInfo(String aGiftId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("gift_id=").append(aGiftId);
        doNet("/gift/info/get_gift.json", requestBuffer.toString(), aCallback);
    }

    public static void getUserApplyGift(int aBegin, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("begin=").append(aBegin);
        doNet("/gift/info/user_apply.json", requestBuffer.toString(), aCallback);
    }

    public static void modifyInfo(String aTel, String aAvatar, String aUserName, String aDesc, int aSex, Callback aCallback) {
        try {
            StringBuffer requestBuffer = new StringBuffer();
            // user_tel is the only text field here that is not encoded. The other three get the
            // '+' swap and UTF-8 encoding, so a null aAvatar, aUserName or aDesc throws, nothing
            // is sent and no callback fires.
            requestBuffer.append("user_tel=").append(aTel).append("&");
            requestBuffer.append("avatar_url=").append(URLEncoder.encode(aAvatar.replace('+', '＋'), "UTF-8")).append("&");
            requestBuffer.append("nick_name=").append(URLEncoder.encode(aUserName.replace('+', '＋'), "UTF-8")).append("&");
            requestBuffer.append("sign=").append(URLEncoder.encode(aDesc.replace('+', '＋'), "UTF-8")).append("&");
            // sex is the int aSex written as decimal text and is placed just before the token.
            requestBuffer.append("sex=").append(aSex).append("&");
            requestBuffer.append("token=").append(MyApplication.getInstance().getToken());
            doNet("/user/info/edit.json", requestBuffer.toString(), aCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void modifyInfoExt(String aContactName, String aContactTel, String aAdress, Callback aCallback) {
        try {
            StringBuffer requestBuffer = new StringBuffer();
            // All three text fields, including the contact phone, are swapped and encoded. A '+'
            // in aContactTel therefore arrives as the fullwidth plus, not as '+'. A null in any of
            // them stops the request and the callback.
            requestBuffer.append("contact_name=").append(URLEncoder.encode(aContactName.replace('+', '＋'), "UTF-8")).append("&");
            requestBuffer.append("contact_tel=").append(URLEncoder.encode(aContactTel.replace('+', '＋'), "UTF-8")).append("&");
            requestBuffer.append("user_addr=").append(URLEncoder.encode(aAdress.replace('+', '＋'), "UTF-8")).append("&");
            requestBuffer.append("token=").append(MyApplication.getInstance().getToken());
            doNet("/user/info/edit_ext.json", requestBuffer.toString(), aCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the token, then begin, to comment_list.json.
     */
    public static void getMyComment(int aBegin, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("begin=").append(aBegin);
        doNet("/user/info/my/comment_list.json", requestBuffer.toString(), aCallback);
    }

    /**
     * collect_id carries the article id. The cancel call and the shoucang pair below send the same
     * token-and-collect_id string to their own paths.
     */
    public static void collectArticle(String aArticleId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("collect_id=").append(aArticleId);
        doNet("/article/collect.json", requestBuffer.toString(), aCallback);
    }

    public static void collectArticleCancel(String aArticleId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("collect_id=").append(aArticleId);
        doNet("/article/cancel_collect.json", requestBuffer.toString(), aCallback);
    }

    public static void shoucangArticle(String aArticleId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("collect_id=").append(aArticleId);
        doNet("/shoucang/shoucang_article.json", requestBuffer.toString(), aCallback);
    }

    public static void shoucangArticleCancel(String aArticleId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("collect_id=").append(aArticleId);
        doNet("/shoucang/cancel_shoucang_article.json", requestBuffer.toString(), aCallback);
    }

    /**
     * The goods versions reuse collect_id for the goods id, with the same split between collect
     * and shoucang paths and their cancels.
     */
    public static void collectGoods(String aGoodsId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("collect_id=").append(aGoodsId);
        doNet("/goods/collect.json", requestBuffer.toString(), aCallback);
    }

    public static void collectGoodsCancel(String aGoodsId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("collect_id=").append(aGoodsId);
        doNet("/goods/cancel_collect.json", requestBuffer.toString(), aCallback);
    }

    public static void shoucangGoods(String aGoodsId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("collect_id=").append(aGoodsId);
        doNet("/shoucang/shoucang_goods.json", requestBuffer.toString(), aCallback);
    }

    public static void shoucangGoodsCancel(String aGoodsId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("collect_id=").append(aGoodsId);
        doNet("/shoucang/cancel_shoucang_goods.json", requestBuffer.toString(), aCallback);
    }

    public static void putCommentArticle(String aArticleId, String aContent, String aReplyNickName, String aReplyContent,
            String aReplyUserId, Callback aCallback) {
        try {
            StringBuffer requestBuffer = new StringBuffer();
            // Token leads, then article_id raw, then content encoded. content has no trailing '&'
            // because each optional reply key adds its own leading '&'.
            requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
            requestBuffer.append("article_id=").append(aArticleId).append("&");
            requestBuffer.append("content=").append(
                    URLEncoder.encode(aContent.replace('+', '＋'), "UTF-8"));
            // All three reply keys depend only on aReplyNickName. When it is non-empty,
            // reply_nick_name, reply_content and reply_user_id are all added, so a null
            // aReplyContent then throws and nothing is sent. When it is empty, none are added,
            // e.g. token=T&article_id=5&content=hi.
            if (!StringUtils.isEmpty(aReplyNickName)) {
                requestBuffer.append("&").append("reply_nick_name=").append(
                        URLEncoder.encode(aReplyNickName.replace('+', '＋'), "UTF-8"));
            }
            if (!StringUtils.isEmpty(aReplyNickName)) {
                requestBuffer.append("&").append("reply_content=").append(
                        URLEncoder.encode(aReplyContent.replace('+', '＋'), "UTF-8"));
            }
            if (!StringUtils.isEmpty(aReplyNickName)) {
                // reply_user_id is appended raw, so a null id is sent as the text null.
                requestBuffer.append("&").append("reply_user_id=").append(aReplyUserId);
            }
            doNet("/article/put_comment.json", requestBuffer.toString(), aCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is sent under collect_id after the token. praiseCommentArticleCancel differs only in
     * its path.
     */
    public static void praiseCommentArticle(String aArticleId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("collect_id=").append(aArticleId);
        doNet("/article/praise_comment.json", requestBuffer.toString(), aCallback);
    }

    public static void praiseCommentArticleCancel(String aArticleId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("collect_id=").append(aArticleId);
        doNet("/article/cancel_praise_comment.json", requestBuffer.toString(), aCallback);
    }

    public static void putCommentGoods(String aGoodsId, String aContent, String aReplyNickName, String aReplyContent,
            String aReplyUserId, Callback aCallback) {
        // Uses the same layout and reply handling as putCommentArticle, with goods_id. The buffer
        // is created outside the try, but doNet is inside it, so a failure while building still
        // sends nothing.
        StringBuffer requestBuffer = new StringBuffer();
        try {
            requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
            requestBuffer.append("goods_id=").append(aGoodsId).append("&");
            requestBuffer.append("content=").append(
                    URLEncoder.encode(aContent.replace('+', '＋'), "UTF-8"));
            if (!StringUtils.isEmpty(aReplyNickName)) {
                requestBuffer.append("&").append("reply_nick_name=").append(
                        URLEncoder.encode(aReplyNickName.replace('+', '＋'), "UTF-8"));
            }
            if (!StringUtils.isEmpty(aReplyNickName)) {
                requestBuffer.append("&").append("reply_content=").append(
                        URLEncoder.encode(aReplyContent.replace('+', '＋'), "UTF-8"));
            }
            if (!StringUtils.isEmpty(aReplyNickName)) {
                requestBuffer.append("&").append("reply_user_id=").append(aReplyUserId);
            }
            doNet("/goods/put_comment.json", requestBuffer.toString(), aCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The goods id goes under collect_id, as in the article praise calls. The cancel call below
     * differs only in its path.
     */
    public static void praiseCommentGoods(String aGoodsId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("collect_id=").append(aGoodsId);
        doNet("/goods/praise_comment.json", requestBuffer.toString(), aCallback);
    }

    public static void praiseCommentGoodsCancel(String aGoodsId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("collect_id=").append(aGoodsId);
        doNet("/goods/cancel_praise_comment.json", requestBuffer.toString(), aCallback);
    }

    public static void report(String aTipoffId, String aTipoffAcontent, int aTipoffType, Callback aCallback) {
        try {
            StringBuffer requestBuffer = new StringBuffer();
            requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
            requestBuffer.append("tipoff_id=").append(aTipoffId).append("&");
            // Only tipoff_content is encoded. tipoff_id goes raw and type is aTipoffType as
            // decimal text, e.g. token=T&tipoff_id=4&tipoff_content=bad&type=1.
            requestBuffer.append("tipoff_content=").append(
                    URLEncoder.encode(aTipoffAcontent.replace('+', '＋'), "UTF-8"))
                    .append("&");
            requestBuffer.append("type=").append(aTipoffType);
            doNet("/share/tipoff.json", requestBuffer.toString(), aCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the token. The path string must stay exactly /user/sign.json, because doNet
     * compares it with equals to accept its extra success code.
     */
    public static void sign(Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken());
        doNet("/user/sign.json", requestBuffer.toString(), aCallback);
    }

    /**
     * Sends only the token to version.json, with no client version value in the parameters.
     */
    public static void checkVersion(Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken());
        doNet("/user/version.json", requestBuffer.toString(), aCallback);
    }

    /**
     * Sends the token, then type as decimal text from aType.
     */
    public static void share(int aType, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("type=").append(aType);
        doNet("/share/put.json", requestBuffer.toString(), aCallback);
    }
    
    public static void getMyMsg(Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken());
        doNet("/message/user_message.json", requestBuffer.toString(), aCallback);
    }

    /**
     * msg_id is appended raw after the token.
     */
    public static void readMsg(String aMsgId, Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken()).append("&");
        requestBuffer.append("msg_id=").append(aMsgId);
        doNet("/message/read_message.json", requestBuffer.toString(), aCallback);
    }

    /**
     * Sends only the token, so unlike readMsg no particular message is named.
     */
    public static void deleteMsg(Callback aCallback) {
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("token=").append(MyApplication.getInstance().getToken());
        doNet("/message/del_all_message.json", requestBuffer.toString(), aCallback);
    }

    /**
     * Links every public call to NetConnection. aMothed is both the endpoint path handed over and
     * the value checked for the sign-in case, and the wrapper turns NetConnection's JSONObject
     * reply into this class's string-based Callback.
     */
    private static void doNet(final String aMothed, String requestParams, final Callback aCallback) {
        // A new NetConnection is created for each call and nothing is kept here, so each reply is
        // routed only to the aCallback captured for that request.
        new NetConnection(aMothed, requestParams, new NetConnection.Callback() {
            @Override
            public void onSuccess(JSONObject resultObject) {
                // Set just before handing control to the caller, so the catch can tell a failure
                // in reading the reply from one that happened afterwards.
                boolean answered = false;
                try {
                    // optInt gives 0 when result is missing or not numeric. Such a reply goes to
                    // onFail with code 0, unless RESULT_SUCCESS itself is 0.
                    int result = resultObject.optInt("result");
                    // sign-in also accepts 201 as success
                    if (result == SysConstants.RESULT_SUCCESS ||
                            ("/user/sign.json".equals(aMothed) && 201 == result)) {
                        // A null aCallback is allowed; the reply is then read and dropped without
                        // any further action.
                        if (aCallback != null) {
                            answered = true;
                            // optString returns an empty string for a missing data member and the
                            // text form of any other value, so nested objects are handed over as
                            // JSON text.
                            aCallback.onSuccess(resultObject.optString("data"));
                        }
                    } else {
                        if (aCallback != null) {
                            answered = true;
                            // The server's own result and msg are forwarded unchanged: a reply
                            // with result 5 and msg x calls onFail(5, "x"), and a missing msg
                            // arrives as an empty string.
                            aCallback.onFail(result, resultObject.optString("msg"));
                        }
                    }
                } catch (Exception e) {
                    // An exception while handling the reply is reported as -103, the code named in
                    // the Callback comment. An exception thrown from inside the caller's own
                    // onSuccess or onFail is only printed, so one reply never gets both answers.
                    e.printStackTrace();
                    // A null resultObject makes optInt throw a NullPointerException that lands
                    // here before answered is set, so the caller receives the ERROR_JSON failure.
                    if (aCallback != null && !answered) {
                        aCallback.onFail(SysConstants.ERROR_JSON, SysConstants.ERROR_JSON_MSG);
                    }
                }
            }

            @Override
            public void onFail(int errorCode, String errorInfo) {
                // Failures reported by NetConnection skip the result check entirely and pass
                // through with its own code and text.
                if (aCallback != null) {
                    aCallback.onFail(errorCode, errorInfo);
                }
            }
        });
    }

}
