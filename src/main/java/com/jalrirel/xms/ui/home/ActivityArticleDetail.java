/*
 * Shows one article with its comments, in one of two layouts picked by the isMix extra: a
 * collection article (cover image, HTML body in a WebView, optional goods list) or a published
 * post (author row, plain text, image strip). onCreate checks the extras, builds the matching list
 * header in initView, wires the header buttons in initListener, then starts one network fetch. The
 * fetch callback fills mList (and mListGoods in collection mode) and calls refreshView, which
 * binds the ArticleItem to the views and reattaches the bottom-bar listeners. Praise, collect and
 * comment requests share the LoadingView overlay, and a posted comment triggers a full detail
 * reload so the new comment shows.
 */
package com.jalrirel.xms.ui.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.adapter.CommentListViewAdapter;
import com.jalrirel.xms.adapter.GoodsListViewAdapter2;
import com.jalrirel.xms.model.ArticleItem;
import com.jalrirel.xms.model.CommentItem;
import com.jalrirel.xms.model.GoodsItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.DensityTool;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.ui.user.ActivityLogin;
import com.jalrirel.xms.ui.user.ActivityUserDetail;
import com.jalrirel.xms.view.LoadingView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文章详情
 */
public class ActivityArticleDetail extends ActivityBase {

    /**
     * Read once in onCreate: -1 means the extra was missing and the screen closes; 1 selects the
     * collection layout and fetch, and any other value selects the published-post layout and
     * fetch.
     */
    private int isMix; // 集锦文章传 1 ，其他为发表的文章
    /**
     * Article id from the intent; the detail reloads, comment posts, collect and report all use
     * this value rather than the loaded item's id.
     */
    private String articleId;
    private ListView mListView;
    private CommentListViewAdapter mListViewAdapter;
    /**
     * Comments shown under the header; cleared and refilled on each successful detail load, and
     * list position p maps to mList.get(p - 1) because of the single header view.
     */
    private ArrayList<CommentItem> mList;
    /**
     * Goods rows for the collection header; filled only when the loaded article reports it has
     * goods.
     */
    private ArrayList<GoodsItem> mListGoods;
    private ListView goodsListView;
    private GoodsListViewAdapter2 mListViewGoodsAdapter;
    /**
     * Set from the article title in refreshView, so it stays null until the first load; passed to
     * the report screen only for collection articles.
     */
    private String reportTitle;

    /*集锦文章*/
    private ImageView artCover;
    /**
     * Collection-header views; only created when isMix is 1, so they stay null in the other mode.
     */
    private TextView artTitle;
    private WebView webView;

    /*发表的文章*/
    private ImageView headImg, sexImg, gradeImg;
    private TextView name, time, title, content;
    private LinearLayout imgLayout;

    private ImageView praiseImg;
    private TextView praiseNumTv, commentNumTv, commentTv;
    private LinearLayout praiseLayout, commentLayout;
    /**
     * Last article bound by refreshView; null until a load succeeds, which is why the header menu
     * checks it before reading the collect flag.
     */
    private ArticleItem mArticleItem;

    /**
     * Bottom bar with praise and comment actions; hidden while the comment input is open and shown
     * again on cancel.
     */
    private LinearLayout bottomLayout;
    private EditText commentEt;
    private TextView cancelTv;
    /**
     * Switched by the TextWatcher on commentEt and read by cancelTv's click to decide between
     * closing the input and sending.
     */
    private int flagCancel = 0; // 0表示隐藏弹出，1表示发送

    /**
     * Reply target filled when a comment row is tapped and reset to empty strings by
     * clearCommentEt; passed unchanged to every doPutCommentArticle call.
     */
    private String reply_nick_name, reply_content, reply_user_id;

    /**
     * Main-thread handler whose only handled message, what == 1, hides the loading overlay; the
     * network callbacks post to it to dismiss the overlay.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    LoadingView.dismiss();
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run too.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);

        // A missing isMix extra yields the -1 default, so the check below treats it like an empty
        // article id.
        this.isMix = this.getIntent().getIntExtra("isMix", -1);
        this.articleId = this.getIntent().getStringExtra("articleId");
        if (-1 == isMix || StringUtils.isEmpty(articleId)) {
            showToast("数据出错~");
            finish();
        } else {
            // The lists must exist before initView, because the adapters are built around these
            // same list objects and see later changes through notifyDataSetChanged.
            mList = new ArrayList<>();
            mListGoods = new ArrayList<>();
            initView();
            initListener();

            // The fetch kind must match the header built in initView, since each success path
            // touches only that mode's views.
            if (1 == isMix) {
                doGetArticleDetail(articleId);
            } else {
                doGetPublishArticleDetail(articleId);
            }
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "WrongConstant"})
    private void initView() {
        // The comment adapter wraps mList; header views added below occupy list position 0.
        this.mListView = (ListView) this.findViewById(R.id.article_detail_listview);
        mListViewAdapter = new CommentListViewAdapter(this, mList);
        mListView.setAdapter(mListViewAdapter);

        // Exactly one header is added in either branch, which the position - 1 index in the
        // item-click listener and setSelection(1) depend on.
        if (1 == isMix) { // 集锦文章头部
            View mHeaderMix = this.getLayoutInflater().inflate(R.layout.article_detail_header, null);
            artCover = (ImageView) mHeaderMix.findViewById(R.id.article_detail_imageview);
            // Cover height is half the screen width, e.g. a 1080 px wide screen gives a 540 px
            // tall cover.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityTool.getScreenWidth(this) / 2);
            artCover.setLayoutParams(params);
            artTitle = (TextView) mHeaderMix.findViewById(R.id.article_detail_title);
            webView = (WebView) mHeaderMix.findViewById(R.id.article_detail_webview);
            WebSettings settings = this.webView.getSettings();
            settings.setJavaScriptEnabled(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            // 集锦文章里可能有爆料
            goodsListView = (ListView) mHeaderMix.findViewById(R.id.article_detail_goodslist);
            mListViewGoodsAdapter = new GoodsListViewAdapter2(this, mListGoods);
            goodsListView.setAdapter(mListViewGoodsAdapter);
            // Added as not selectable so taps on the header do not reach the item-click listener
            // as a comment row.
            mListView.addHeaderView(mHeaderMix, null, false);
        } else { // 发表文章头部
            View mHeader = this.getLayoutInflater().inflate(R.layout.article_detail_header2, null);
            headImg = (ImageView) mHeader.findViewById(R.id.article_detail_header2_headimg);
            sexImg = (ImageView) mHeader.findViewById(R.id.article_detail_header2_sex);
            gradeImg = (ImageView) mHeader.findViewById(R.id.article_detail_header2_grade);
            name = (TextView) mHeader.findViewById(R.id.article_detail_header2_nickname);
            time = (TextView) mHeader.findViewById(R.id.article_detail_header2_time);
            title = (TextView) mHeader.findViewById(R.id.article_detail_header2_title);
            content = (TextView) mHeader.findViewById(R.id.article_detail_header2_content);
            imgLayout = (LinearLayout) mHeader.findViewById(R.id.article_detail_header2_img_layout);
            mListView.addHeaderView(mHeader, null, false);
        }

        // Bottom-bar and input views come from the activity layout, not a header, so they exist in
        // both modes.
        praiseImg = (ImageView) this.findViewById(R.id.article_detail_praise_img);
        praiseNumTv = (TextView) this.findViewById(R.id.article_detail_praise_text);
        commentNumTv = (TextView) this.findViewById(R.id.article_detail_comment_text);
        commentTv = (TextView) this.findViewById(R.id.article_detail_comment);
        commentEt = (EditText) this.findViewById(R.id.article_detail_input_content);
        cancelTv = (TextView) this.findViewById(R.id.article_detail_input_cancel);
        praiseLayout = (LinearLayout) this.findViewById(R.id.article_detail_praise_layout);
        commentLayout = (LinearLayout) this.findViewById(R.id.article_detail_comment_layout);
        bottomLayout = (LinearLayout) this.findViewById(R.id.article_detail_bottom_layout);
    }

    /**
     * Binds an article to the views and reattaches the praise, comment and input listeners; called
     * after each detail load and again after each praise change, so every call replaces earlier
     * listeners and, in collection mode, reloads the HTML body.
     */
    private void refreshView(final ArticleItem articleItem) {
        mArticleItem = articleItem;
        // Kept here so the report option in the header menu can pass the title.
        this.reportTitle = articleItem.getArtTitle();
        ((TextView) this.findViewById(R.id.header_title)).setText(articleItem.getArtTitle());

        // An isPraise of 1 shows the filled heart; any other value shows the empty one.
        if (1 == articleItem.getIsPraise()) {
            praiseImg.setImageResource(R.drawable.tag_heart5);
        } else {
            praiseImg.setImageResource(R.drawable.tag_heart3);
        }
        // The counts are turned into strings so TextView.setText does not read the int as a
        // resource id.
        praiseNumTv.setText(articleItem.getPraiseCount() + "");
        commentNumTv.setText(articleItem.getCommentCount() + "");

        if (1 == isMix) {
            artTitle.setText(articleItem.getArtTitle());
            try {
                // Any exception from building or starting the Picasso request, including from
                // toUtf8String, is caught and printed so the rest of the header still binds.
                Picasso.with(this).load(StringUtils.toUtf8String(articleItem.getArtCoverUrl())).into(artCover);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The article content is loaded as an HTML string with no base URL, UTF-8 encoded.
            webView.loadDataWithBaseURL(null, articleItem.getArtContent(), "text/html", "UTF-8", null);
            // The client is set on the main thread in the same call as the load, so the page
            // callbacks below are delivered to it.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // This is how a collection load hides the overlay on success: the success
                    // callback does not dismiss it unless a comment refresh was requested.
                    LoadingView.dismiss();
                }
            });

        } else {
            name.setText(articleItem.getNickName());
            // The update time is shown through StringUtils.getCorrectTime rather than as the raw
            // value.
            time.setText(StringUtils.getCorrectTime(articleItem.getUpdateDt()));
            title.setText(articleItem.getArtTitle());
            content.setText(articleItem.getArtContent());

            // Sex 0 shows the girl icon; every other value shows the boy icon.
            if (0 == articleItem.getSex()) {
                sexImg.setImageResource(R.drawable.tag_girl1);
            } else {
                sexImg.setImageResource(R.drawable.tag_boy1);
            }
            // Levels 1 to 10 each map to their own grade icon.
            switch (articleItem.getLevel()) {
                case 1:
                    gradeImg.setImageResource(R.drawable.tag_grade1);
                    break;
                case 2:
                    gradeImg.setImageResource(R.drawable.tag_grade2);
                    break;
                case 3:
                    gradeImg.setImageResource(R.drawable.tag_grade3);
                    break;
                case 4:
                    gradeImg.setImageResource(R.drawable.tag_grade4);
                    break;
                case 5:
                    gradeImg.setImageResource(R.drawable.tag_grade5);
                    break;
                case 6:
                    gradeImg.setImageResource(R.drawable.tag_grade6);
                    break;
                case 7:
                    gradeImg.setImageResource(R.drawable.tag_grade7);
                    break;
                case 8:
                    gradeImg.setImageResource(R.drawable.tag_grade8);
                    break;
                case 9:
                    gradeImg.setImageResource(R.drawable.tag_grade9);
                    break;
                case 10:
                    gradeImg.setImageResource(R.drawable.tag_grade10);
                    break;
                // Levels outside 1 to 10, including 0 and negatives, fall back to the level-1
                // icon.
                default:
                    gradeImg.setImageResource(R.drawable.tag_grade1);
                    break;
            }

            try {
                // An empty avatar URL uses the default head image directly; a failed download
                // falls back to it through Picasso's error image.
                if (StringUtils.isEmpty(articleItem.getAvatarUrl())) {
                    headImg.setImageResource(R.drawable.head_default);
                } else {
                    Picasso.with(this).load(StringUtils.toUtf8String(articleItem.getAvatarUrl())).error(R.drawable.head_default).into(headImg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Opens the author's profile, passing the loaded article's user id.
            headImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityArticleDetail.this, ActivityUserDetail.class);
                    intent.putExtra("user_id", articleItem.getUserId());
                    startActivity(intent);
                }
            });

            // The image list arrives as a JSON array string; "[]" or an empty value hides the
            // strip.
            String imgUrl = articleItem.getImgUrlList();
            if ("[]".equals(imgUrl) || StringUtils.isEmpty(imgUrl)) {
                imgLayout.setVisibility(View.GONE);
            } else {
                try {
                    imgLayout.setVisibility(View.VISIBLE);
                    // Views are removed first because refreshView runs again after praise changes,
                    // and the images would otherwise be added twice.
                    imgLayout.removeAllViews();

                    // A malformed array string throws here and lands in the catch below, leaving
                    // the strip visible but empty.
                    JSONArray imgArray = new JSONArray(imgUrl);
                    String[] imgArr = new String[imgArray.length()];
                    // One LayoutParams object is shared by all image views: full width, natural
                    // height, 7 dp gap below each.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.bottomMargin = DensityTool.dipTopx(mContext, 7);

                    for (int i = 0; i < imgArray.length(); i++) {
                        // Each URL is copied into imgArr as it is read.
                        imgArr[i] = imgArray.getString(i);

                        ImageView mImageView = new ImageView(this);
                        mImageView.setLayoutParams(params);
                        mImageView.setAdjustViewBounds(true);

                        Picasso.with(this).load(StringUtils.toUtf8String(imgArr[i])).error(R.drawable.default13).into(mImageView);
                        imgLayout.addView(mImageView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Logged-out users go to login; otherwise the current isPraise flag picks between praising
        // and un-praising.
        praiseLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())) {
                    startActivity(new Intent(ActivityArticleDetail.this, ActivityLogin.class));
                } else {
                    // The item passed in is the same object the network callbacks then update, so
                    // the flag flips only after the server call succeeds.
                    if (1 == articleItem.getIsPraise()) { // 已赞过，做取消赞
                        doPraiseArticleCancel(articleItem);
                    } else { // 赞一下
                        doPraiseArticle(articleItem);
                    }
                }
            }
        });
        // Position 1 is the first row after the header, so this scrolls to the top of the
        // comments.
        commentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListView.setSelection(1);
            }
        });
        commentTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())) {
                    startActivity(new Intent(ActivityArticleDetail.this, ActivityLogin.class));
                } else {
                    // Opens the input for a top-level comment: hides the bottom bar, focuses the
                    // field, clears any reply target left from a row tap, then forces the soft
                    // keyboard open.
                    bottomLayout.setVisibility(View.GONE);
                    commentEt.requestFocus();
                    clearCommentEt();
                    InputMethodManager imm = (InputMethodManager) commentEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                }
            }
        });

        // Sends on the keyboard's Send action or an Enter key event; the text is trimmed, so
        // whitespace-only input only shows the "please enter content" toast.
        commentEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String comment = commentEt.getText().toString().trim();
                if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (comment == null || "".equals(comment)) {
                        showToast("请输入内容！");
                    } else {
                        doPutCommentArticle(articleId, comment, reply_nick_name, reply_content, reply_user_id);
                    }
                    // Returning true consumes the Send/Enter event so the field does not also act
                    // on it.
                    return true;
                }
                return false;
            }
        });
        // Switches cancelTv between cancel and send as the field gains or loses text.
        commentEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks raw length, not trimmed text, so a single space already switches the
                // button to send.
                if (s.length() > 0) {
                    cancelTv.setText("发送");
                    cancelTv.setBackgroundColor(getResources().getColor(R.color.light_red));
                    flagCancel = 1;
                } else {
                    cancelTv.setText("取消");
                    cancelTv.setBackgroundColor(getResources().getColor(R.color.gray));
                    flagCancel = 0;
                }
            }
        });
        // With flagCancel 0 it hides the keyboard, clears the field and reply target and restores
        // the bottom bar; with 1 it posts the trimmed text.
        cancelTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (0 == flagCancel) { // 取消
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(commentEt.getWindowToken(), 0);
                    clearCommentEt();
                    bottomLayout.setVisibility(View.VISIBLE);
                } else { // 发布
                    doPutCommentArticle(articleId, commentEt.getText().toString().trim(), reply_nick_name, reply_content, reply_user_id);
                }
            }
        });
    }

    /**
     * Resets the field, its hint and the reply target so the next post is sent with empty reply
     * strings; runs when the input opens, on cancel and after a successful comment reload.
     */
    private void clearCommentEt() {
        commentEt.setText("");
        commentEt.setHint("说点什么呢？");
        reply_nick_name = "";
        reply_content = "";
        reply_user_id = "";
    }

    /**
     * Wires the back button, the header menu and comment-row taps; the row listener reads mList,
     * so it works for both layouts.
     */
    private void initListener() {
        this.findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.findViewById(R.id.header_right).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The menu labels depend on the loaded collect flag and the layout; before the
                // detail loads, mArticleItem is null and the uncollected labels are shown.
                String[] items = null;
                if (null != mArticleItem && 1 == mArticleItem.getIsCollect()) { // 已经收藏
                    if (1 == isMix) { // 集锦文章
                        items = new String[]{"举报该文章", "取消收藏该文章", "查询爆料细则"};
                    } else { // 发表文章
                        items = new String[]{"举报该爆料", "取消收藏该爆料", "查询爆料细则"};
                    }
                } else { // 未收藏
                    if (1 == isMix) { // 集锦文章
                        items = new String[]{"举报该文章", "收藏该文章", "查询爆料细则"};
                    } else { // 发表文章
                        items = new String[]{"举报该爆料", "收藏该爆料", "查询爆料细则"};
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityArticleDetail.this);
                // Dialog indices are fixed: 0 report, 1 collect toggle, 2 rules page, whichever
                // label set was chosen.
                builder.setTitle("请选择").setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: // 举报
                                if (StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())) {
                                    startActivity(new Intent(ActivityArticleDetail.this, ActivityLogin.class));
                                } else {
                                    Intent intent = new Intent(ActivityArticleDetail.this, ActivityReport.class);
                                    intent.putExtra("tipoff_id", articleId);
                                    // The report screen receives the article id as tipoff_id with
                                    // type 1 in both layouts.
                                    intent.putExtra("type", 1);
                                    // Only collection articles send a title; reportTitle is null
                                    // if the detail has not loaded yet.
                                    if (1 == isMix) { // 文章
                                        intent.putExtra("reportTitle", reportTitle);
                                    }
                                    startActivity(intent);
                                }
                                break;
                            case 1: // 收藏
                                if (StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())) {
                                    startActivity(new Intent(ActivityArticleDetail.this, ActivityLogin.class));
                                } else {
                                    // The same null-and-flag check as the labels above decides
                                    // between collecting and un-collecting.
                                    if (null != mArticleItem && 1 == mArticleItem.getIsCollect()) { // 已经收藏
                                        doShoucangArticleCancel(mArticleItem);
                                    } else { // 未收藏
                                        doShoucangArticle(mArticleItem);
                                    }
                                }
                                break;
                            case 2: // 查询爆料细则
                                startActivity(new Intent(ActivityArticleDetail.this, ActivityPublishAgreement.class));
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so only comment rows start a reply.
                if (position > 0) {
                    if (StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())) {
                        startActivity(new Intent(ActivityArticleDetail.this, ActivityLogin.class));
                    } else {
                        bottomLayout.setVisibility(View.GONE);
                        commentEt.requestFocus();
                        // Stores the tapped comment as the reply target; e.g. tapping position 3
                        // reads mList.get(2) for the hint, nick name, content and user id.
                        commentEt.setHint("回复" + mList.get(position - 1).getNick_name() + "：");
                        reply_nick_name = mList.get(position - 1).getNick_name();
                        reply_content = mList.get(position - 1).getContent();
                        reply_user_id = mList.get(position - 1).getUser_id();

                        InputMethodManager imm = (InputMethodManager) commentEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                    }
                }
            }
        });
    }

    /**
     * 获取文章详情
     *
     * @param article_id
     */
    private void doGetArticleDetail(String article_id) {
        // A first load, so no scroll or success toast after it.
        doGetArticleDetail(article_id, false);
    }

    /**
     * Fetches a collection article with its comments and optional goods; with isRefreshComment
     * true it also scrolls to the comments, confirms the post, clears the input and hides the
     * overlay.
     */
    private void doGetArticleDetail(String article_id, final boolean isRefreshComment) {
        // On a plain load the overlay stays up until the WebView finishes the page or an error
        // path sends message 1.
        LoadingView.show(this);
        NetManager.getArticlesDetail(article_id, new NetManager.Callback() {

            @Override
            public void onSuccess(final String data) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // A null body does nothing here, so the overlay stays up until the
                            // WebView callback, which never comes since refreshView is not called.
                            if (data != null) {
                                JSONObject jsonObject = new JSONObject(data);
                                JSONObject jo = jsonObject.getJSONObject("article");
                                ArticleItem item = new ArticleItem();
                                item.jsonToObject(jo);

                                // 是否有爆料
                                if (1 == item.getIsHaveGoods()) {
                                    // The goods list is shown only if the article flags goods and
                                    // the array is non-empty.
                                    goodsListView.setVisibility(View.VISIBLE);
                                    JSONArray result = jsonObject.getJSONArray("goodsList");
                                    // Cleared before refilling so reloads after a comment do not
                                    // duplicate rows.
                                    mListGoods.clear();
                                    for (int i = 0; i < result.length(); i++) {
                                        JSONObject jsonObject2 = (JSONObject) result.get(i);
                                        GoodsItem item2 = new GoodsItem();
                                        item2.jsonToObject(jsonObject2);
                                        mListGoods.add(item2);
                                    }
                                    if (mListGoods.isEmpty()) {
                                        goodsListView.setVisibility(View.GONE);
                                    } else {
                                        goodsListView.setVisibility(View.VISIBLE);
                                        // The list sits inside a header and is sized to hold every
                                        // row; each row is counted as one screen width plus 170
                                        // dp, e.g. 2 goods on a 1080 px screen where 170 dp is 510
                                        // px give 2 × 1590 = 3180 px.
                                        int height = mListGoods.size() * (DensityTool.getScreenWidth(ActivityArticleDetail.this) + DensityTool.dipTopx(ActivityArticleDetail.this, 170));
                                        goodsListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
                                    }
                                    // Notified in both the empty and non-empty case so the adapter
                                    // matches the cleared list.
                                    mListViewGoodsAdapter.notifyDataSetChanged();
                                } else {
                                    goodsListView.setVisibility(View.GONE);
                                }

                                // Collection comments are read from the commentList key; a missing
                                // key throws and reaches the catch below.
                                JSONArray result = jsonObject.getJSONArray("commentList");
                                mList.clear();
                                for (int i = 0; i < result.length(); i++) {
                                    JSONObject jsonObject2 = (JSONObject) result.get(i);
                                    CommentItem item2 = new CommentItem();
                                    item2.jsonToObject(jsonObject2);
                                    mList.add(item2);
                                }
                                mListViewAdapter.notifyDataSetChanged();
                                // Called after the lists are filled so refreshView and the scroll
                                // below see the new data.
                                refreshView(item);
                                if (isRefreshComment) {
                                    mListView.setSelection(1);
                                    showToast("评论成功~");
                                    clearCommentEt();
                                    // The comment reload hides the overlay here, in addition to
                                    // the WebView's page-finished callback.
                                    handler.sendEmptyMessage(1);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse failure hides the overlay, which would otherwise stay up
                            // with no page load to dismiss it.
                            handler.sendEmptyMessage(1);
                        }
                    }
                });
            }

            @Override
            public void onFail(final int aResult, final String aMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Failures hide the overlay, then show the server message if any,
                        // otherwise a generic one.
                        handler.sendEmptyMessage(1);
                        if (StringUtils.isEmpty(aMsg)) {
                            showToast("操作失败! ");
                        } else {
                            LogUtils.e("xms", aMsg + "：" + aResult);
                            showToast(aMsg);
                        }
                    }
                });

            }
        });
    }

    /**
     * 获取发表的文章详情
     *
     * @param article_id
     */
    private void doGetPublishArticleDetail(String article_id) {
        // A first load, so no scroll or success toast after it.
        doGetPublishArticleDetail(article_id, false);
    }

    /**
     * Fetches a published post and its comments; with isRefreshComment true it also scrolls to the
     * comments, confirms the post and clears the input.
     */
    private void doGetPublishArticleDetail(String article_id, final boolean isRefreshComment) {
        LoadingView.show(this);
        NetManager.getPublishArticleDetail(article_id, new NetManager.Callback() {

            @Override
            public void onSuccess(final String data) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // This mode has no WebView callback, so the overlay is hidden as soon as
                        // the response arrives, before parsing.
                        handler.sendEmptyMessage(1);
                        try {
                            if (data != null) {
                                JSONObject jsonObject = new JSONObject(data);
                                JSONObject jo = jsonObject.getJSONObject("article");
                                ArticleItem item = new ArticleItem();
                                item.jsonToObject(jo);

                                // Published-post comments are read from the comment key, not
                                // commentList as in the collection response.
                                JSONArray result = jsonObject.getJSONArray("comment");
                                mList.clear();
                                for (int i = 0; i < result.length(); i++) {
                                    JSONObject jsonObject2 = (JSONObject) result.get(i);
                                    CommentItem item2 = new CommentItem();
                                    item2.jsonToObject(jsonObject2);
                                    mList.add(item2);
                                }
                                mListViewAdapter.notifyDataSetChanged();
                                refreshView(item);
                                if (isRefreshComment) {
                                    mListView.setSelection(1);
                                    showToast("评论成功~");
                                    clearCommentEt();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onFail(final int aResult, final String aMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        if (StringUtils.isEmpty(aMsg)) {
                            showToast("操作失败! ");
                        } else {
                            LogUtils.e("xms", aMsg + "：" + aResult);
                            showToast(aMsg);
                        }
                    }
                });

            }
        });
    }

    /**
     * 点赞
     *
     * @param item
     */
    private void doPraiseArticle(final ArticleItem item) {
        // Praises the article through NetManager.collectArticle with the loaded item's id.
        LoadingView.show(this);
        NetManager.collectArticle(item.getId(), new NetManager.Callback() {

            @Override
            public void onSuccess(String data) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        // The flag and count change locally only after success, then refreshView
                        // redraws the heart and number.
                        item.setIsPraise(1);
                        item.setPraiseCount(item.getPraiseCount() + 1);
                        refreshView(item);
                    }
                });
            }

            @Override
            public void onFail(final int aResult, final String aMsg) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        if (StringUtils.isEmpty(aMsg)) {
                            Toast.makeText(ActivityArticleDetail.this, "操作失败! ", Toast.LENGTH_SHORT).show();
                        } else {
                            LogUtils.e("xms", aMsg + "：" + aResult);
                            Toast.makeText(ActivityArticleDetail.this, aMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * 取消点赞
     *
     * @param item
     */
    private void doPraiseArticleCancel(final ArticleItem item) {
        LoadingView.show(this);
        NetManager.collectArticleCancel(item.getId(), new NetManager.Callback() {

            @Override
            public void onSuccess(String data) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        item.setIsPraise(0);
                        // The count is lowered by one but not below zero, e.g. 5 becomes 4 and 0
                        // stays 0.
                        item.setPraiseCount(item.getPraiseCount() - 1 >= 0 ? item.getPraiseCount() - 1 : 0);
                        refreshView(item);
                    }
                });
            }

            @Override
            public void onFail(final int aResult, final String aMsg) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        if (StringUtils.isEmpty(aMsg)) {
                            Toast.makeText(ActivityArticleDetail.this, "操作失败! ", Toast.LENGTH_SHORT).show();
                        } else {
                            LogUtils.e("xms", aMsg + "：" + aResult);
                            Toast.makeText(ActivityArticleDetail.this, aMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * 收藏
     *
     * @param item
     */
    private void doShoucangArticle(final ArticleItem item) {
        // Collects the article; item may be null when the menu is used before the detail has
        // loaded.
        LoadingView.show(this);
        // The screen's own id, as the header menu can collect before the detail has loaded (item null).
        NetManager.shoucangArticle(articleId, new NetManager.Callback() {

            @Override
            public void onSuccess(String data) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        // Only the local flag changes; the menu reads it next time it opens.
                        if (null != item) {
                            item.setIsCollect(1);
                        }
                        showToast("收藏成功~");
                        // Raises the refresh flags for the collected articles, goods and published
                        // posts, for whichever code reads them.
                        SysConfig.IS_REFRESH_MY_SHOUCANG_ARTICLE = true;
                        SysConfig.IS_REFRESH_MY_SHOUCANG_GOODS = true;
                        SysConfig.IS_REFRESH_MY_SHOUCANG_PUBLISH = true;
                    }
                });
            }

            @Override
            public void onFail(final int aResult, final String aMsg) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        if (StringUtils.isEmpty(aMsg)) {
                            Toast.makeText(ActivityArticleDetail.this, "操作失败! ", Toast.LENGTH_SHORT).show();
                        } else {
                            LogUtils.e("xms", aMsg + "：" + aResult);
                            Toast.makeText(ActivityArticleDetail.this, aMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * 取消收藏
     *
     * @param item
     */
    private void doShoucangArticleCancel(final ArticleItem item) {
        LoadingView.show(this);
        // Un-collects using the loaded item's id, unlike doShoucangArticle, which sends the
        // screen's article id.
        NetManager.shoucangArticleCancel(item.getId(), new NetManager.Callback() {

            @Override
            public void onSuccess(String data) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        if (null != item) {
                            item.setIsCollect(0);
                        }
                        showToast("取消收藏成功~");
                        SysConfig.IS_REFRESH_MY_SHOUCANG_ARTICLE = true;
                        SysConfig.IS_REFRESH_MY_SHOUCANG_GOODS = true;
                        SysConfig.IS_REFRESH_MY_SHOUCANG_PUBLISH = true;
                    }
                });
            }

            @Override
            public void onFail(final int aResult, final String aMsg) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        if (StringUtils.isEmpty(aMsg)) {
                            Toast.makeText(ActivityArticleDetail.this, "操作失败! ", Toast.LENGTH_SHORT).show();
                        } else {
                            LogUtils.e("xms", aMsg + "：" + aResult);
                            Toast.makeText(ActivityArticleDetail.this, aMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts a comment, with the reply fields empty strings for a top-level comment; on success it
     * reloads the whole detail instead of appending locally, so the new comment comes from the
     * server.
     */
    private void doPutCommentArticle(String articleId, String aContent, String nick_name, String content, String user_id) {
        LoadingView.show(this);
        NetManager.putCommentArticle(articleId, aContent, nick_name, content, user_id, new NetManager.Callback() {

            @Override
            public void onSuccess(String data) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        // The reload path must match the layout; it passes true so the reload
                        // scrolls, confirms and clears the input.
                        if (1 == isMix) {
                            doGetArticleDetail(ActivityArticleDetail.this.articleId, true);
                        } else {
                            doGetPublishArticleDetail(ActivityArticleDetail.this.articleId, true);
                        }
                    }
                });
            }

            @Override
            public void onFail(final int aResult, final String aMsg) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // On failure the typed text and reply target stay in place so the user can
                        // retry.
                        LoadingView.dismiss();
                        if (StringUtils.isEmpty(aMsg)) {
                            Toast.makeText(ActivityArticleDetail.this, "操作失败! ", Toast.LENGTH_SHORT).show();
                        } else {
                            LogUtils.e("xms", aMsg + "：" + aResult);
                            Toast.makeText(ActivityArticleDetail.this, aMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
