/*
 * A search entry screen where the keyword can be typed, picked from recent history or picked from
 * fixed hot keywords. Every route goes through jumpToSearchResult, which saves the keyword to
 * DBSearch with the current searchType and then opens ActivitySearchResult. searchType is shared
 * state: initView fixes it to 4 unless come_from is 1, and a popup menu can change it when the
 * type selector is shown. History is reloaded in onResume, so a keyword saved before leaving
 * appears when the user comes back. The search button only switches between the hot-keyword layout
 * and the history layout.
 */
package com.jalrirel.xms.ui.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.adapter.ActivitySearchAdapter;
import com.jalrirel.xms.db.DBSearch;
import com.jalrirel.xms.db.item.SearchItem;
import com.jalrirel.xms.tools.DensityTool;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;

import java.util.ArrayList;

public class ActivitySearch extends ActivityBase {
	private EditText keywordEt;// 搜索关键字
	private TextView searchTypeTv;// 搜索类型
	private TextView searchTv;// 搜索按钮
	private ListView listView;// 显示搜索历史记录
	private LinearLayout searchLayout1, searchLayout2;// 热门搜索布局和搜索历史记录布局
	private int searchType = 0;// 搜索类型（0-所有;1-文章;2-帖子;3-用户；4-商品）
	private String[] searchs;// 搜索历史记录
	private Dialog dialogMenu;// 搜索类型的选择弹出菜单
	private int comeFrom;// 来源，为1时可选择搜索类型（默认0）

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// comeFrom must be read before initView, which uses it to decide whether searchType stays
		// 0 or is forced to 4.
		comeFrom = getIntent().getIntExtra("come_from", 0);
		searchType = 0;
		initView();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here rather than only in onCreate picks up the record that jumpToSearchResult
		// inserted before the result screen opened, since this screen is not finished. onCreate
		// has already run initView, so listView is set by now.
		refresh();
	}

	/** 刷新搜索历史记录 **/
	private void refresh() {
		ArrayList<SearchItem> historyItems = DBSearch.getInstace().getAll();
		int len = historyItems.size();
		// Only the first five records, in the order getAll returns them, are kept. With eight
		// stored records len becomes 5 and searchs holds items 0 to 4; with none it is an empty
		// array.
		if (len > 5) {// 仅显示5条数据
			len = 5;
		}
		// searchs is rebuilt on every refresh and shared with the item click handler, so a list
		// position always indexes the same array the adapter is showing.
		searchs = new String[len];
		for (int i = 0; i < len; i++) {
			searchs[i] = historyItems.get(i).getKeyword();
		}
		ActivitySearchAdapter adapter = new ActivitySearchAdapter(this, searchs);
		listView.setAdapter(adapter);
	}

	private void initView() {
		searchTypeTv = (TextView) findViewById(R.id.aty_search_type);
		keywordEt = (EditText) findViewById(R.id.aty_search_keyword);
		searchTv = (TextView) findViewById(R.id.aty_search_next);
		listView = (ListView) findViewById(R.id.aty_search_listview);
		searchLayout1 = (LinearLayout) findViewById(R.id.aty_search_hot_layout1);
		searchLayout2 = (LinearLayout) findViewById(R.id.aty_search_hot_layout2);
		searchLayout1.setVisibility(View.VISIBLE);// 初始时，热门搜索显示；搜索历史记录不显示
		searchLayout2.setVisibility(View.GONE);
		// The selector is only usable for come_from 1, where searchType starts at 0. Otherwise it
		// is INVISIBLE, keeping its space in the layout, and searchType is fixed at 4.
		if (comeFrom == 1) {
			searchTypeTv.setVisibility(View.VISIBLE);
		} else {
			searchTypeTv.setVisibility(View.INVISIBLE);
			searchType = 4;
		}
	}

	private void initListener() {
		// 搜索点击事件
		keywordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is handled and consumed; other actions return
				// false so default handling goes on. A blank keyword still hides the keyboard but
				// opens nothing.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					((InputMethodManager) keywordEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					String search = keywordEt.getText().toString().trim();
					if (!StringUtils.isEmpty(search)) {
						jumpToSearchResult(search);
					}
					return true;
				}
				return false;
			}
		});
		// listView item点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position maps straight into searchs from the latest refresh.
				jumpToSearchResult(searchs[position]);
			}
		});
		// 热门搜索和搜索历史记录的切换
		searchTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The hot layout starts visible, so the first tap shows history and each later tap
				// flips back.
				if (searchLayout1.isShown()) {// 热门搜索显示时，切换搜索历史记录or反过来
					searchLayout1.setVisibility(View.GONE);
					searchLayout2.setVisibility(View.VISIBLE);
				} else {
					searchLayout1.setVisibility(View.VISIBLE);
					searchLayout2.setVisibility(View.GONE);
				}
			}
		});
		// 显示搜索类型
		searchTypeTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 显示dialog
				int x = 0, y = 0;
				int[] location = new int[2];
				// Screen coordinates of the selector plus offsets of 4dp and 34dp, converted to
				// pixels, place the popup just below and right of it.
				v.getLocationOnScreen(location);
				x = location[0] + DensityTool.dipTopx(ActivitySearch.this, 4);
				y = location[1] + DensityTool.dipTopx(ActivitySearch.this, 34);
				showMenuDialog(x, y);
			}
		});
		findViewById(R.id.aty_search_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.aty_search_delete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only a confirmed delete that deleteAll reports as successful reloads the list;
				// on failure the old list stays and a toast shows. The null negative listener just
				// closes the dialog.
				new AlertDialog.Builder(ActivitySearch.this).setTitle("温馨提示").setMessage("确定要删除历史记录？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (DBSearch.getInstace().deleteAll()) {
							refresh();
						} else {
							showToast("清空数据出错~");
						}
					}
				}).setNegativeButton("取消", null).show();
			}
		});
		// Each fixed hot keyword goes through jumpToSearchResult, so it is saved to history with
		// the current searchType like a typed one.
		findViewById(R.id.aty_search_hot_key1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				jumpToSearchResult("头条");
			}
		});
		findViewById(R.id.aty_search_hot_key2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				jumpToSearchResult("原创");
			}
		});
		findViewById(R.id.aty_search_hot_key3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				jumpToSearchResult("要闻");
			}
		});
		findViewById(R.id.aty_search_hot_key4).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				jumpToSearchResult("国际");
			}
		});
		findViewById(R.id.aty_search_hot_key5).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				jumpToSearchResult("新时代");
			}
		});
		findViewById(R.id.aty_search_hot_key8).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				jumpToSearchResult("腐向");
			}
		});
		findViewById(R.id.aty_search_hot_key9).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				jumpToSearchResult("商品");
			}
		});
		findViewById(R.id.aty_search_hot_key10).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				jumpToSearchResult("手办");
			}
		});
		findViewById(R.id.aty_search_hot_key11).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				jumpToSearchResult("钢铁侠");
			}
		});
		findViewById(R.id.aty_search_hot_key12).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				jumpToSearchResult("服装");
			}
		});
		findViewById(R.id.aty_search_hot_key13).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				jumpToSearchResult("闪购");
			}
		});
	}

	// 显示搜索类型的选择弹出菜单
	private void showMenuDialog(int x, int y) {
		// A new Dialog is built on every tap and stored in dialogMenu, which the menu handlers
		// cancel; they therefore always close the most recent popup.
		dialogMenu = new Dialog(this, R.style.showMenuDialog);
		dialogMenu.setContentView(getDialogView());
		dialogMenu.setCancelable(true);
		dialogMenu.setCanceledOnTouchOutside(true);
		Window window = dialogMenu.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// With LEFT|TOP gravity, lp.x and lp.y are offsets from the top-left corner, matching the
		// screen coordinates computed by the caller.
		window.setGravity(Gravity.LEFT | Gravity.TOP);
		lp.x = x;
		lp.y = y;
		lp.width = DensityTool.dipTopx(this, 66);
		lp.height = DensityTool.dipTopx(this, 220);
		lp.alpha = 1.0f; // 透明度
		dialogMenu.show();
	}

	// 搜索类型选择菜单
	private View getDialogView() {
		View view = LayoutInflater.from(ActivitySearch.this).inflate(R.layout.dialog_view_for_menu, null);
		view.findViewById(R.id.dialog_view_menu1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each item closes the popup, then sets searchType and the label. Menu order does
				// not follow the codes: items one to five map to 0, 1, 4, 3 and 2.
				dialogMenu.cancel();
				searchType = 0;
				searchTypeTv.setText("全部");
			}
		});
		view.findViewById(R.id.dialog_view_menu2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogMenu.cancel();
				searchType = 1;
				searchTypeTv.setText("文章");
			}
		});
		view.findViewById(R.id.dialog_view_menu3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogMenu.cancel();
				searchType = 4;
				searchTypeTv.setText("商品");
			}
		});
		view.findViewById(R.id.dialog_view_menu4).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogMenu.cancel();
				searchType = 3;
				searchTypeTv.setText("用户");
			}
		});
		view.findViewById(R.id.dialog_view_menu5).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogMenu.cancel();
				searchType = 2;
				searchTypeTv.setText("帖子");
			}
		});
		return view;
	}

	// 搜索跳转+数据存储
	private void jumpToSearchResult(String keyword) {
		// 保存搜索历史
		LogUtils.e("xms", "insert = " + DBSearch.getInstace().insert(new SearchItem(String.valueOf(System.currentTimeMillis()), keyword, searchType)));
		// Type and keyword travel as the "search_type" and "keyword" extras. This screen stays
		// open, so returning from the result triggers onResume and refreshes the history.
		Intent i = new Intent(ActivitySearch.this, ActivitySearchResult.class);
		i.putExtra("search_type", searchType);
		i.putExtra("keyword", keyword);
		startActivity(i);
	}
}
