/*
 * Shows all boards in a pull-to-refresh grid and opens a board's community screen when a cell is
 * tapped. The board list is fetched on the first visible load and again on pull-down, with no
 * paging. The "boardList" reply is parsed on the UI thread into mList, which the inner
 * GridViewAdapter reads directly. Message 1 to the handler ends the refresh state after every
 * reply.
 */
package com.jalrirel.xms.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.R;
import com.jalrirel.xms.model.BoardItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.DensityTool;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.community.ActivityCommunity;
import com.jalrirel.xms.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityTabFragment extends LazyFragment {

    private PullToRefreshGridView mPullToRefreshGridView;
    /**
     * GridViewAdapter holds no list of its own and reads mList, so cells follow whatever mList
     * holds when notifyDataSetChanged is called.
     */
    private BaseAdapter mGridViewAdapter;
    private boolean isPrepared;

    private ArrayList<BoardItem> mList;

    public CommunityTabFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mList = new ArrayList<BoardItem>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_community, container, false);
        initView(view);
        initListener();

        // Set only after the grid and listeners exist, because the request that lazyLoad starts
        // updates them in its callbacks.
        isPrepared = true;
        lazyLoad();

        return view;
    }

    private void initView(View view) {
        mPullToRefreshGridView = (PullToRefreshGridView) view.findViewById(R.id.fragment_tab_community_gridview);
        mGridViewAdapter = new GridViewAdapter();
        mPullToRefreshGridView.setAdapter(mGridViewAdapter);
    }

    private void initListener() {
        mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                doGetBoard();
            }

            // Pull-up has no action, since doGetBoard takes no page argument and fetches every
            // board in one reply.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {}
        });

        mPullToRefreshGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match mList indexes directly here. The board name becomes the title
                // extra and its id the boardId extra.
                Intent intent = new Intent(getActivity(), ActivityCommunity.class);
                intent.putExtra("title", mList.get(position).getName());
                intent.putExtra("boardId", mList.get(position).getId());
                startActivity(intent);
            }
        });
    }

    private void doGetBoard() {
        NetManager.getBoard(new NetManager.Callback() {

            @Override
            public void onSuccess(final String data) {
                // A reply that arrives after the fragment has left its activity is dropped.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Sent before parsing, so the refresh state ends even when parsing throws.
                        handler.sendEmptyMessage(1);
                        try {
                            if (data != null) {
                                final JSONObject jobj = new JSONObject(data);

                                JSONArray jList = jobj.getJSONArray("boardList");
                                // Cleared only after "boardList" is read, as in the paged
                                // fragments. A malformed reply keeps the old boards.
                                if (mList != null && !mList.isEmpty()) {
                                    mList.clear();
                                }
                                JSONObject jl;
                                for (int i = 0; i < jList.length(); i++) {
                                    jl = (JSONObject) jList.get(i);
                                    BoardItem item = new BoardItem();
                                    item.jsonToObject(jl);
                                    mList.add(item);
                                }

                                mGridViewAdapter.notifyDataSetChanged();
                            }

                        } catch (Exception e) {
                            // A parse error is only printed: no toast is shown and the grid is not
                            // redrawn.
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onFail(final int resultCode, final String message) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // On failure, a toast shows the server message with its result code, or a
                        // generic text when the message is empty.
                        handler.sendEmptyMessage(1);
                        if (StringUtils.isEmpty(message)) {
                            Toast.makeText(getActivity(), "操作失败! ", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), message + "：" + resultCode, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Message 1 ends the pull-to-refresh state and dismisses the loading view after every reply,
     * even though this fragment never shows that view.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                mPullToRefreshGridView.onRefreshComplete();
                LoadingView.dismiss();
            }
            return false;
        }
    });

    @Override
    protected void lazyLoad() {
        // isVisible comes from LazyFragment. Nothing is fetched before the views exist or while
        // the fragment is hidden.
        if (!isPrepared || !isVisible) {
            return;
        } else {
            if (mList == null) {
                mList = new ArrayList<BoardItem>();
            }

            // Only an empty list triggers a fetch, so showing the tab again keeps the boards
            // already loaded.
            if (mList.isEmpty()) {
                doGetBoard();
            }
        }
    }

    /**
     * Builds one grid cell per board: a square image sized from the screen width, plus the board's
     * name and description.
     */
    class GridViewAdapter extends BaseAdapter {
        private LinearLayout.LayoutParams params;

        public GridViewAdapter() {
            // Each image side is the screen width minus the pixel value DensityTool.dipTopx gives
            // for 120, divided by four. For example, a 1080 px screen with 360 px taken off gives
            // 180 px squares. This needs getActivity() to be non-null when the adapter is built in
            // initView.
            int w = (DensityTool.getScreenWidth(getActivity()) - DensityTool.dipTopx(getActivity(), 120.0F)) / 4;
            params = new LinearLayout.LayoutParams(w, w);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A cell is inflated once and reused through its tag. The image size is set only at
            // inflation, and reused cells keep it.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.board_item, null);
                holder = new ViewHolder();

                holder.img = (ImageView) convertView.findViewById(R.id.board_item_img);
                holder.nameTv = (TextView) convertView.findViewById(R.id.board_item_name);
                holder.descTv = (TextView) convertView.findViewById(R.id.board_item_desc);

                holder.img.setLayoutParams(params);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BoardItem item = mList.get(position);

            holder.nameTv.setText(item.getName());
            holder.descTv.setText(item.getDesc());

            try {
                // The image URL passes through StringUtils.toUtf8String before Picasso loads it. A
                // load error shows default_board_img, and any exception thrown here is printed so
                // the cell is still returned.
                Picasso.with(getActivity()).load(StringUtils.toUtf8String(item.getImgUrl()))
                        .error(R.drawable.default_board_img).into(holder.img);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            // Always null; the click listener reads mList itself instead of going through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids move when the list changes.
            return position;
        }

        /**
         * Caches the three child views found at inflation, so reused cells skip findViewById.
         */
        class ViewHolder {
            private ImageView img;
            private TextView nameTv;
            private TextView descTv;
        }
    }
}
