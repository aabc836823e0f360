/*
 * Shows one mall item, chosen by the "goodsId" intent extra, and lets the user like it, collect
 * it, report it, open its comments or buy it through the Alibaba trade SDK. onCreate checks the
 * id, wires the views and header, then doGetGoodsDetail parses the first entry of the response
 * into a GoodsItem. It hands that item to refreshView, which fills every view and binds the click
 * handlers to it. The item is kept in mGoodsItem, which the buy button and header menu read; until
 * the first load succeeds it is null, and those actions show a loading toast instead. Like and
 * collect calls change the item in place on success, but only the like path redraws through
 * refreshView.
 */
package com.jalrirel.xms.ui.mall;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.trade.TradeService;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.trade.page.ItemDetailPage;
import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.model.GoodsItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.ui.home.ActivityReport;
import com.jalrirel.xms.ui.user.ActivityLogin;
import com.jalrirel.xms.view.LoadingView;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGoodsDetail extends ActivityBase {

    /**
     * Id from the launching intent; it is sent to the detail request, to the comments screen and
     * to the report screen as tipoff_id.
     */
    private String goodsId;

    private ImageView coverImg;
    private TextView titleTv;
    private TextView disPriceTv;
    private TextView oriPriceTv;
    private WebView webView;
    private LinearLayout praiseLayout, commentLayout;
    private TextView praiseNum, commentNum;
    private ImageView praiseImg;
    private TextView buyTv;

    /**
     * Null until the detail load succeeds; refreshView sets it, and the buy button and header menu
     * read it to decide what to do.
     */
    private GoodsItem mGoodsItem;

    /**
     * Used only to close the loading view after a failed detail load: message 1 dismisses it and
     * message 0 does nothing. Returning false lets the Handler's own handleMessage run as well,
     * which here is the default one.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    LoadingView.dismiss();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_detail);

        // An empty or missing id finishes the activity at once, so initView, initListener and the
        // request never run.
        goodsId = getIntent().getStringExtra("goodsId");
        if(StringUtils.isEmpty(goodsId)){
            showToast("数据出错了~");
            finish();
        }else{
            initView();
            initListener();

            doGetGoodsDetail(goodsId);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        ((TextView) findViewById(R.id.header_title)).setText("商品详情");

        coverImg = (ImageView) findViewById(R.id.goods_detail_imageview);
        titleTv = (TextView) findViewById(R.id.goods_detail_title);
        disPriceTv = (TextView) findViewById(R.id.goods_detail_dis_price);
        oriPriceTv = (TextView) findViewById(R.id.goods_detail_ori_price);
        webView = (WebView) findViewById(R.id.goods_detail_webview);
        // Enables scripts in the server-supplied HTML that refreshView loads into this view.
        webView.getSettings().setJavaScriptEnabled(true);  //支持js
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        praiseLayout = (LinearLayout) findViewById(R.id.goods_detail_praise_layout);
        commentLayout = (LinearLayout) findViewById(R.id.goods_detail_comment_layout);
        praiseNum = (TextView) findViewById(R.id.goods_detail_praise_text);
        commentNum = (TextView) findViewById(R.id.goods_detail_comment_text);

        praiseImg = (ImageView) findViewById(R.id.goods_detail_praise_img);

        buyTv = (TextView) findViewById(R.id.goods_detail_buy);
    }

    /**
     * Called after the first load and again after each like or unlike. Every call rewrites all
     * views, reloads the HTML and replaces the click listeners, so the like and comment handlers
     * always capture the item passed in most recently.
     */
    private void refreshView(final GoodsItem item) {
        mGoodsItem = item;
        
        titleTv.setText(item.getTitle());
        disPriceTv.setText("");
        disPriceTv.setText(""+item.getDisPrice());
        oriPriceTv.setText("￥" + item.getOriPrice());
        oriPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //删除线
        oriPriceTv.getPaint().setAntiAlias(true);//抗锯齿
        praiseNum.setText(""+item.getPraiseCount());
        commentNum.setText(""+item.getCommentCount());

        // An isPraise of exactly 1 picks tag_heart5; any other value picks tag_heart3.
        if (item.getIsPraise() == 1) {
            praiseImg.setImageResource(R.drawable.tag_heart5);
        } else {
            praiseImg.setImageResource(R.drawable.tag_heart3);
        }

        // A bad cover address only prints the stack trace, and the rest of the view still fills.
        try {
            Picasso.with(this)
                    .load(StringUtils.toUtf8String(item.getCover()))
                    .into(coverImg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The content goes in as an HTML string with a null base URL and UTF-8 encoding.
        webView.loadDataWithBaseURL(null, item.getContent(), "text/html", "UTF-8", null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // The loading view opened by doGetGoodsDetail is closed here once the HTML finishes
            // loading, not in the request's onSuccess. A like or unlike also reaches this point,
            // because it reloads the content.
            public void onPageFinished(WebView view, String url) {
                LoadingView.dismiss();
            }
        });

        praiseLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A user with no id is sent to login. Otherwise isPraise picks the direction: a
                // liked item (1) is unliked, and any other value is liked.
                if (StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())) {
                    startActivity(new Intent(ActivityGoodsDetail.this, ActivityLogin.class));
                } else {
                    if (item.getIsPraise() == 1) {
                        doPraiseGoodsCancel(item);
                    } else {
                        doPraiseGoods(item);
                    }
                }
            }
        });

        commentLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ActivityGoodsDetail.this, ActivityGoodsComment.class);
                // The comments screen gets the intent's goodsId, not the parsed item's id.
                intent.putExtra("goods_id", goodsId);
                intent.putExtra("title", item.getTitle());
                startActivity(intent);
            }
        });


        buyTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads mGoodsItem rather than the captured parameter, and opens the SDK page with
                // the item's open id.
                if(mGoodsItem!=null){
                	showItemDetailPage(mGoodsItem.getOpeniId());
                }else{
                	showToast("数据加载中...");
                }
            }
        });
    }

    // 初始化监听
    private void initListener() {
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // The labels are built on each tap, so the second entry follows the current isCollect. A
        // value of 1 gives the cancel label; any other value, or no item yet, gives the collect
        // label.
        findViewById(R.id.header_right).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String[] items = {"举报该商品", "收藏该商品"};
                if (mGoodsItem != null && mGoodsItem.getIsCollect() == 1)
                    items = new String[]{"举报该商品", "取消收藏该商品"};

                new AlertDialog.Builder(ActivityGoodsDetail.this)
                        .setTitle("请选择")
                        .setItems(items, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index into items: 0 reports and 1 collects or
                                // uncollects. Both send a user with no id to login first.
                                switch (which) {
                                    case 0: //举报
                                        if (StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())) {
                                            startActivity(new Intent(ActivityGoodsDetail.this, ActivityLogin.class));
                                        } else {
                                            Intent intent = new Intent(ActivityGoodsDetail.this, ActivityReport.class);
                                            // The report screen gets the goods id as tipoff_id and
                                            // type 2; the title is added only if the item has
                                            // loaded.
                                            intent.putExtra("tipoff_id", goodsId);
                                            intent.putExtra("type", 2);
                                            if (mGoodsItem != null)
                                                intent.putExtra("reportTitle", mGoodsItem.getTitle());
                                            startActivity(intent);
                                        }
                                        break;
                                    case 1://收藏，取消收藏
                                        if (StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())) {
                                            startActivity(new Intent(ActivityGoodsDetail.this, ActivityLogin.class));
                                        } else {
                                        	// isCollect 1 cancels the collection, any other value
                                        	// collects, and no loaded item yet shows the loading
                                        	// toast.
                                        	if(mGoodsItem!=null&&mGoodsItem.getIsCollect()==1)
                                        		doShoucangGoodsCancel(mGoodsItem);
                                        	else if(mGoodsItem!=null)
                                        		doShoucangGoods(mGoodsItem);
                                        	else
                                        		showToast("数据加载中...");
                                        }
                                        break;
                                }
                            }
                        })
                        .show();
            }
        });
    }
    
    /**
     * 展示宝贝详情页面
     * */
    public void showItemDetailPage(String itemId){
    	// Opens itemId in the Alibaba TradeService as an ItemDetailPage with Taoke params. The
    	// outcome is reported only as toasts, and a failure shows the code followed by the
    	// message.
    	LogUtils.e("xms", "打开商品详情");
    	// 获取TradeService
    	TradeService tradeService = AlibabaSDK.getService(TradeService.class);
    	// 打开商品详情页面
    	ItemDetailPage detailPage = new ItemDetailPage(itemId, null);
    	TaokeParams taokeParams = new TaokeParams();
    	taokeParams.pid = "xxxxxx_xxxx_xxx";
    	tradeService.show(detailPage, taokeParams, this, null, new TradeProcessCallback() {
    		 
    		@Override
    		 public void onFailure(int code, String msg) {
    			Toast.makeText(ActivityGoodsDetail.this, "失败 " + code+msg, Toast.LENGTH_SHORT).show();
    		}
    		         
    		@Override
    		 public void onPaySuccess(TradeResult tradeResult) {
    			Toast.makeText(ActivityGoodsDetail.this, "成功", Toast.LENGTH_SHORT).show();
    		}
    	});
    
    }
    
    /**
     * 获取商品详情
     * */
    private void doGetGoodsDetail(String goodsId) {
        // Fetches the detail JSON and uses only the first entry of its "goods" array. A missing or
        // empty array closes the loading view and says the data is wrong.
        LoadingView.show(this);
        NetManager.getGoodsDetail(goodsId, new NetManager.Callback() {
            @Override
            public void onSuccess(final String data) {
                // Parsing and view updates are posted with runOnUiThread, so refreshView touches
                // views on the main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (data != null) {
                                JSONObject js = new JSONObject(data);

                                JSONArray arrs = js.getJSONArray("goods");

                                if(arrs!=null&&arrs.length()>0){
                                    JSONObject json = (JSONObject) arrs.get(0);
                                    GoodsItem item = new GoodsItem();
                                    // jsonToObject fills the new item from the first goods entry.
                                    // Any parse exception drops to the catch, which closes the
                                    // loading view and shows the error toast.
                                    item.jsonToObject(json);

                                    refreshView(item);
                                }else{
                                    handler.sendEmptyMessage(1);
                                    showToast("数据出错了~");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(1);
                            showToast("数据出错了~");
                        }
                    }
                });
            }

            @Override
            public void onFail(int aResult, final String aMsg) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        handler.sendEmptyMessage(1);
                        if (StringUtils.isEmpty(aMsg))
                            Toast.makeText(ActivityGoodsDetail.this, "操作失败! ", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(ActivityGoodsDetail.this, aMsg + "：" + aResult, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * 点赞，收藏
     */
    private void doPraiseGoods(final GoodsItem item) {
        // Sends the like through NetManager.collectGoods. On success it marks the item liked, adds
        // one to its count (7 becomes 8) and redraws; on failure the item is left unchanged.
        LoadingView.show(this);
        NetManager.collectGoods(item.getId(), new NetManager.Callback() {
            @Override
            public void onSuccess(String data) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        LoadingView.dismiss();
                        item.setIsPraise(1);
                        item.setPraiseCount(item.getPraiseCount() + 1);
                        refreshView(item);
                    }
                });
            }

            @Override
            public void onFail(int aResult, final String aMsg) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        LoadingView.dismiss();
                        if (StringUtils.isEmpty(aMsg))
                            Toast.makeText(ActivityGoodsDetail.this, "操作失败! ", Toast.LENGTH_SHORT).show();
                        else {
                            // The code is only logged; the toast shows the message alone.
                            LogUtils.e("xms", aMsg + "：" + aResult);
                            Toast.makeText(ActivityGoodsDetail.this, aMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void doPraiseGoodsCancel(final GoodsItem item) {
        // Mirrors doPraiseGoods through collectGoodsCancel, clearing isPraise on success.
        LoadingView.show(this);
        NetManager.collectGoodsCancel(item.getId(), new NetManager.Callback() {
            @Override
            public void onSuccess(String data) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        LoadingView.dismiss();
                        item.setIsPraise(0);
                        // The count drops by one but never below zero: 5 becomes 4, and 0 stays 0.
                        item.setPraiseCount(item.getPraiseCount() - 1 >= 0 ? item.getPraiseCount() - 1 : 0);
                        refreshView(item);
                    }
                });
            }

            @Override
            public void onFail(int aResult, final String aMsg) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        LoadingView.dismiss();
                        if (StringUtils.isEmpty(aMsg))
                            Toast.makeText(ActivityGoodsDetail.this, "操作失败! ", Toast.LENGTH_SHORT).show();
                        else {
                            LogUtils.e("xms", aMsg + "：" + aResult);
                            Toast.makeText(ActivityGoodsDetail.this, aMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
    
    /**
     * 收藏，取消收藏
     * */
    private void doShoucangGoods(final GoodsItem item) {
    	// Collects through NetManager.shoucangGoods. Success sets isCollect to 1, so the header
    	// menu offers cancel next time, but it does not call refreshView.
    	LoadingView.show(this);
    	NetManager.shoucangGoods(item.getId(), new NetManager.Callback() {
    		@Override
    		public void onSuccess(String data) {
    			runOnUiThread(new Runnable() {
    				public void run() {
    					LoadingView.dismiss();
    					if(item!=null)
    						item.setIsCollect(1);
    					showToast("收藏成功~");
    					
    					// Sets all three shared SysConfig refresh flags, not only the goods one.
    					SysConfig.IS_REFRESH_MY_SHOUCANG_ARTICLE = true;
    					SysConfig.IS_REFRESH_MY_SHOUCANG_GOODS = true;
    					SysConfig.IS_REFRESH_MY_SHOUCANG_PUBLISH = true;
    				}
    			});
    		}
    		
    		@Override
    		public void onFail(int aResult, final String aMsg) {
    			runOnUiThread(new Runnable() {
    				public void run() {
    					LoadingView.dismiss();
    					if (StringUtils.isEmpty(aMsg))
    						Toast.makeText(ActivityGoodsDetail.this, "操作失败! ", Toast.LENGTH_SHORT).show();
    					else {
                            LogUtils.e("xms", aMsg + "：" + aResult);
    						Toast.makeText(ActivityGoodsDetail.this, aMsg, Toast.LENGTH_SHORT).show();
    					}
    				}
    			});
    		}
    	});
    }
    
    private void doShoucangGoodsCancel(final GoodsItem item) {
    	// Same flow through shoucangGoodsCancel, setting isCollect back to 0 and raising the same
    	// three flags.
    	LoadingView.show(this);
    	NetManager.shoucangGoodsCancel(item.getId(), new NetManager.Callback() {
    		@Override
    		public void onSuccess(String data) {
    			runOnUiThread(new Runnable() {
    				public void run() {
    					LoadingView.dismiss();
    					if(item!=null)
    						item.setIsCollect(0);
    					showToast("取消收藏成功~");
    					
    					SysConfig.IS_REFRESH_MY_SHOUCANG_ARTICLE = true;
    					SysConfig.IS_REFRESH_MY_SHOUCANG_GOODS = true;
    					SysConfig.IS_REFRESH_MY_SHOUCANG_PUBLISH = true;
    				}
    			});
    		}
    		
    		@Override
    		public void onFail(int aResult, final String aMsg) {
    			runOnUiThread(new Runnable() {
    				public void run() {
    					LoadingView.dismiss();
    					if (StringUtils.isEmpty(aMsg))
    						Toast.makeText(ActivityGoodsDetail.this, "操作失败! ", Toast.LENGTH_SHORT).show();
    					else {
                            LogUtils.e("xms", aMsg + "：" + aResult);
    						Toast.makeText(ActivityGoodsDetail.this, aMsg, Toast.LENGTH_SHORT).show();
    					}
    				}
    			});
    		}
    	});
    }
}
