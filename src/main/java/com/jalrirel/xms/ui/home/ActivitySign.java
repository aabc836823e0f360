/*
 * Shows the signed-in user's profile header and a calendar of this month's sign-ins, and signs in
 * as soon as the screen opens. onCreate wires the views, fills the header from the cached user
 * info, then calls doSign. The server reply fills mList, and signIn turns those records into date
 * strings that decorate the DatePicker. The calendar starts with an empty decoration list, so no
 * day is marked until the reply arrives.
 */
package com.jalrirel.xms.ui.home;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.model.SignItem;
import com.jalrirel.xms.model.UserInfoItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.DensityTool;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.ui.user.ActivityEarnScore;
import com.jalrirel.xms.view.LoadingView;
import com.jalrirel.xms.view.sign.DPCManager;
import com.jalrirel.xms.view.sign.DPDecor;
import com.jalrirel.xms.view.sign.DPMode;
import com.jalrirel.xms.view.sign.DatePicker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySign extends ActivityBase {
    private ImageView headImg;
    private ImageView gradeImg;
    private TextView nicknameTv;
    private TextView todayTv;
    private TextView signNumTv;
    private Button getScoreBtn;
    private DPCManager dpcManager;
    private DatePicker myDatepicker;
    private UserInfoItem myInfo;
    private ArrayList<SignItem> mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        // mList must exist before doSign, whose callback clears and refills it.
        mList = new ArrayList<>();
        initView();
        initListener();
        // myInfo is read after the views are bound because refreshView writes into them; doSign
        // comes last because its callback needs dpcManager, which initView sets through initSign.
        myInfo = MyApplication.getInstance().getMyInfo();
        refreshView();
        doSign();
    }

    private void initView() {
        headImg = (ImageView) findViewById(R.id.aty_sign_head_img);
        gradeImg = (ImageView) findViewById(R.id.aty_sign_grade);
        nicknameTv = (TextView) findViewById(R.id.aty_sign_nickname);
        todayTv = (TextView) findViewById(R.id.aty_sign_today);
        signNumTv = (TextView) findViewById(R.id.aty_sign_num);
        getScoreBtn = (Button) findViewById(R.id.aty_sign_get_score);
        myDatepicker = (DatePicker) findViewById(R.id.my_datepicker);
        // The width is the screen width minus 60dp, and the 30dp side margins fill that gap
        // exactly. At density 3 on a 1080px screen that gives a 900px width, 90px margins and a
        // 1080 + 30 = 1110px height.
        int mw = DensityTool.getScreenWidth(this)
                - DensityTool.dipTopx(this, 60);
        int mh = DensityTool.getScreenWidth(this)
                + DensityTool.dipTopx(this, 10);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mw, mh);
        lp.leftMargin = DensityTool.dipTopx(this, 30);
        lp.rightMargin = DensityTool.dipTopx(this, 30);
        lp.topMargin = DensityTool.dipTopx(this, 40);
        findViewById(R.id.aty_sign_bg).setLayoutParams(lp);
        initSign();
    }

    /**
     * Does nothing when no user info is cached. Any exception is printed and leaves the header
     * partly filled.
     */
    private void refreshView() {
        try {
            if (myInfo != null) {
                nicknameTv.setText(myInfo.getNickName());
                // Levels 1 to 10 map to their own tag. Zero, negative or larger levels fall back
                // to the level-1 tag.
                switch (myInfo.getLevel()) {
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
                    default:
                        gradeImg.setImageResource(R.drawable.tag_grade1);
                        break;
                }


                // An empty URL shows the default avatar directly. Otherwise Picasso loads it
                // asynchronously and shows the same image while loading and on error.
                if (!StringUtils.isEmpty(myInfo.getAvatarUrl()))
                    Picasso.with(this).load(StringUtils.toUtf8String(myInfo.getAvatarUrl())).placeholder(R.drawable.default_avatar_bg).error(R.drawable.default_avatar_bg).into(headImg);
                else
                    headImg.setImageResource(R.drawable.default_avatar_bg);
                // The pattern is not zero-padded, so single-digit months and days print as one
                // digit.
                todayTv.setText(StringUtils.getDateTimeToString(Calendar.getInstance(), "yyyy年M月d日"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initListener() {
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivitySign.this.finish();
            }
        });
        getScoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivitySign.this,ActivityEarnScore.class));
            }
        });
    }

    /**
     * Clears the date cache and hands over an empty decoration list, so the calendar opens
     * undecorated until signIn supplies the real dates.
     */
    private void initSign() {
        dpcManager = DPCManager.getInstance();
        // 相当于清楚缓存日期
        dpcManager.clearnDATE_CACHE();
        ArrayList<String> arr = new ArrayList<>();
        // 添加要显示特殊背景的日期
        dpcManager.setDecorBG(arr);
        Calendar ca = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so the current month is passed as its 1-based number, e.g.
        // 3 becomes 4.
        myDatepicker.setDate(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH) + 1);
        myDatepicker.setMode(DPMode.NONE);
        myDatepicker.setFestivalDisplay(false);
        myDatepicker.setTodayDisplay(false);
        myDatepicker.setHolidayDisplay(false);
        myDatepicker.setDeferredDisplay(false);
        myDatepicker.setIsScroll(false);
        myDatepicker.setIsSelChangeColor(true, getResources().getColor(R.color.white));
        // 相当于数字显示的背景样式 ，没有选中
        myDatepicker.setDPDecor(new DPDecor() {
            @Override
            public void drawDecorBG(Canvas canvas, Rect rect, Paint paint) {

                paint.setColor(getResources().getColor(R.color.light_blue));
                // The radius is a quarter of the cell width, so an 80px cell gets a 20px-radius
                // circle spanning half the cell.
                canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 4.0F,
                        paint);
            }
        });
    }

    /**
     * Runs on the UI thread after doSign has refilled mList. It rebuilds the decoration list from
     * scratch, resets the calendar to the current month and redraws it.
     */
    public void signIn() {
        dpcManager.clearnDATE_CACHE();
        List<String> list = new ArrayList<>();
        for (int i = 0; i < mList.size(); i++) {
            // Each insert_dt is parsed to a long and reformatted as "yyyy-M-d" without zero
            // padding, the same shape as the strings handed to setDecorBG.
            list.add(StringUtils.getDateFromLong(StringUtils.getLongFromDate(mList.get(i).getInsert_dt()), "yyyy-M-d"));
        }
        dpcManager.setDecorBG(list);
        Calendar ca = Calendar.getInstance();
        myDatepicker.setDate(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH) + 1);

        myDatepicker.setDPDecor(new DPDecor() {
            @Override
            public void drawDecorBG(Canvas canvas, Rect rect, Paint paint) {
                paint.setColor(getResources().getColor(R.color.light_blue));
                canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 4.0F,
                        paint);
            }
        });
        // Forces a redraw so the new decoration list shows at once.
        myDatepicker.invalidate();
    }

    /**
     * The loading view is shown before the request, and each callback dismisses it on the UI
     * thread.
     */
    private void doSign() {
        LoadingView.show(this);
        NetManager.sign(new NetManager.Callback() {
            @Override
            public void onSuccess(String data) {
                ActivitySign.this.runOnUiThread(new Runnable() {
                    public void run() {
                        LoadingView.dismiss();
                        try {
                            // A null reply leaves mList, the count text and the calendar
                            // unchanged.
                            if (data != null) {
                                mList.clear();
                                JSONObject obj = new JSONObject(data);
                                // A reply without "signList" throws here. The catch prints it and
                                // nothing else changes.
                                JSONArray arr = obj.getJSONArray("signList");
                                // The count is set before the items are parsed. If an item fails
                                // to parse, the count still shows the full array length and signIn
                                // is skipped.
                                signNumTv.setText(arr.length() + "");
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject dataobj = (JSONObject) arr.get(i);
                                    SignItem item = new SignItem();
                                    item.jsonToObject(dataobj);
                                    mList.add(item);
                                }
                                signIn();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onFail(int code, final String msg) {
                ActivitySign.this.runOnUiThread(new Runnable() {
                    public void run() {
                        LoadingView.dismiss();
                        // An empty message falls back to a generic failure toast. Otherwise the
                        // message is logged with its code and shown.
                        if (StringUtils.isEmpty(msg))
                            showToast("操作失败! ");
                        else {
                            LogUtils.e("xms", msg + "：" + code);
                            showToast(msg);
                        }
                    }
                });
            }
        });
    }


}
