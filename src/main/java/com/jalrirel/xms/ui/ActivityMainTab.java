/*
 * Runs the app's main screen, a five-page ViewPager of tab fragments under a bottom bar of
 * icon-and-label layouts. A tap on a layout jumps the pager to that layout's page, and every page
 * change first resets all five tabs and then highlights the selected one. onCreate keeps a badge
 * and a sound pool in public static fields, requests permissions not yet held, shows the stored
 * message count on the user tab, starts an update check and asks the user to enable notifications
 * if they are off. onStop and onResume share SysConfig.isActive as a foreground flag, and both
 * rebind the push account when more than SysConfig.INTERVAL_TIME seconds have passed since the
 * stored time.
 */
package com.jalrirel.xms.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.sdk.android.push.CommonCallback;
import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.tools.AppHelper;
import com.jalrirel.xms.tools.ClassUpdate;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.fragment.CommunityTabFragment;
import com.jalrirel.xms.ui.fragment.MallTabFragment;
import com.jalrirel.xms.ui.fragment.NewsTabFragment;
import com.jalrirel.xms.ui.fragment.RecommendTabFragment;
import com.jalrirel.xms.ui.fragment.UserTabFragment;
import com.jalrirel.xms.view.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class ActivityMainTab extends FragmentActivity
{

    private LinearLayout mRecommendLayout;
    private LinearLayout mCommunityLayout;
    private LinearLayout mNewsLayout;
    private LinearLayout mMallLayout;
    private LinearLayout mUserLayout;

    private ImageView mRecommendIv;
    private ImageView mCommunityIv;
    private ImageView mNewsIv;
    private ImageView mMallIv;
    /**
     * Public and static like the badge; initView reassigns it on every onCreate, and onCreate then
     * attaches the badge to this icon.
     */
    public static ImageView mUserIv;

    private TextView mRecommendTv;
    private TextView mCommunityTv;
    private TextView mNewsTv;
    private TextView mMallTv;
    private TextView mUserTv;

    private ViewPager viewPager;

    private ViewPagerAdapter viewPagerAdapter;
    //角标
    public static BadgeView mBadgeView;

    /**
     * Recreated on every onCreate, after the previous one is released. tipSoundId holds the sound ID
     * that load() returns for R.raw.tip, and play() needs that ID.
     */
    public static SoundPool soundPool;//声明一个SoundPool
    public static int tipSoundId;//定义一个整型用load（）；来设置suondID
    ///////////////////////////////////////请求权限////////////////////////////////////////////////

    protected String[] needPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WRITE_SECURE_SETTINGS,
            Manifest.permission.WRITE_APN_SETTINGS,
            Manifest.permission.WRITE_SETTINGS
    };

    /**
     * onRequestPermissionsResult compares against this to pick out the result of the request made
     * in checkPermissions.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;

    /**
     * This is an instance field, so each new activity instance starts with true;
     * onRequestPermissionsResult clears it when any requested permission is refused.
     */
    private boolean isNeedCheck = true;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature requested just above has to come before setContentView, which
        // Android requires before any content is added.
        mBadgeView = new BadgeView(this);
        mBadgeView.setTag("XMS_PushMessage");
        if (soundPool != null) {
            soundPool.release();
        }
        // Up to 5 streams can play at once on the system stream; the platform ignores the last
        // argument, source quality.
        soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM,5);
        // load is asynchronous, so a play call made before decoding finishes may stay silent.
        tipSoundId = soundPool.load(this, R.raw.tip, 1);

        setContentView(R.layout.activity_main);

        // Only permissions that findDeniedPermissions still reports are requested, so nothing is
        // asked when all are granted.
        if (isNeedCheck) {
            checkPermissions(needPermissions);
        }

        initView();

        //获取消息盒子的消息数量并显示角标
        int msgCount = MyApplication.getInstance().getMsgCount();
        // The badge appears only for a positive count, and the count is capped for display, so 150
        // shows as 99. mUserIv is set in initView, so initView has to run before this block.
        if (msgCount > 0) {
            mBadgeView.setBadgeCount(msgCount > 99 ? 99:msgCount);
            mBadgeView.setTargetView(mUserIv);
            mBadgeView.setVisibility(View.VISIBLE);
        }
        ClassUpdate cu = new ClassUpdate(this);
        cu.setAutoUpdate(true);
        cu.initUpdate(MyApplication.getInstance().getVersion());
        // 检测 是否打开通知
        isNotification();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The check is by package name, so a stop caused by moving to another screen of this app
        // leaves the flag and the binding alone.
        if (!AppHelper.isAppRunningForeground(this,"com.jalrirel.xms")) {
            //后台
            LogUtils.e("xms", "程序进入后台，检查账号绑定时间是否过期");
            SysConfig.isActive = false;
            // Elapsed milliseconds since the stored time are turned into whole seconds by integer
            // division; for example, a time stored 600500 ms ago gives 600 s, and binding runs
            // only if 600 exceeds INTERVAL_TIME.
            long time = System.currentTimeMillis() - MyApplication.getInstance().getTime();
            if (time / 1000L > SysConfig.INTERVAL_TIME) {
                // Without a user id nothing is bound and the stored time is kept, so the next
                // check tries again.
                if (StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())) {
                    LogUtils.e("xms", "userId 为空！！！");
                } else {
                    if (MyApplication.getInstance().pushService != null) {
                        LogUtils.e("xms", "绑定userId = " + MyApplication.getInstance().getMyUserId());
                        // Both callbacks are empty, so the binding result is ignored.
                        MyApplication.getInstance().pushService.bindAccount(MyApplication.getInstance().getMyUserId(), new CommonCallback() {
                            @Override
                            public void onSuccess(String response) {
                            }

                            @Override
                            public void onFailed(String errorCode, String errorMessage) {
                            }
                        });
                        // The time is reset as soon as the call is made, whether or not the
                        // binding later succeeds, which starts a new interval before the next
                        // rebind.
                        MyApplication.getInstance().setTime(System.currentTimeMillis() + "");
                    } else {
                        LogUtils.e("xms", "MyApplication) getApplication()).cloudPushService == null");
                    }
                }
            } else {
                LogUtils.e("xms", "时间间隔小于" + SysConfig.INTERVAL_TIME + "秒" );
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A false flag means onStop saw the app leave the foreground; setting it true straight
        // away makes this block run once per return, not on every resume.
        if (!SysConfig.isActive) {
            //前台
            LogUtils.e("xms", "程序从后台唤醒，进入前台，检查账号绑定时间是否过期");
            SysConfig.isActive = true;
            long time = System.currentTimeMillis() - MyApplication.getInstance().getTime();
            // Same interval rule as in onStop: whole seconds since the stored time must exceed
            // INTERVAL_TIME.
            if (time / 1000L > SysConfig.INTERVAL_TIME) {
                if (StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())) {
                    LogUtils.e("xms", "userId 为空！！！");
                } else {
                    if (MyApplication.getInstance().pushService != null) {
                        LogUtils.e("xms", "绑定userId = " + MyApplication.getInstance().getMyUserId());
                        MyApplication.getInstance().pushService.bindAccount(MyApplication.getInstance().getMyUserId(), new CommonCallback() {
                            @Override
                            public void onSuccess(String response) {
                            }

                            @Override
                            public void onFailed(String errorCode, String errorMessage) {
                            }
                        });
                        // The stored time is reset in the same way as in onStop, so both paths
                        // share one interval.
                        MyApplication.getInstance().setTime(System.currentTimeMillis() + "");
                    } else {
                        LogUtils.e("xms", "MyApplication) getApplication()).cloudPushService == null");
                    }
                }
            } else {
                LogUtils.e("xms", "时间间隔小于" + SysConfig.INTERVAL_TIME + "秒" );
            }
        }
    }

    private void initView()
    {
        viewPager = (ViewPager) findViewById(R.id.id_viewpager);
        // A limit of 4 is pages minus one, so every tab fragment stays alive and
        // switching tabs never rebuilds one.
        viewPager.setOffscreenPageLimit(4);
        mRecommendTv = (TextView) findViewById(R.id.tv_recommend);
        mCommunityTv = (TextView) findViewById(R.id.tv_community);
        mNewsTv = (TextView) findViewById(R.id.tv_news);
        mMallTv = (TextView) findViewById(R.id.tv_mall);
        mUserTv = (TextView) findViewById(R.id.tv_user);

        mRecommendIv = (ImageView) findViewById(R.id.iv_recommend);
        mCommunityIv = (ImageView) findViewById(R.id.iv_community);
        mNewsIv = (ImageView) findViewById(R.id.iv_news);
        mMallIv = (ImageView) findViewById(R.id.iv_mall);
        mUserIv = (ImageView) findViewById(R.id.iv_user);

        // The order of this list fixes the page positions 0 to 4 used by onPageSelected and
        // BottomLayoutListener, in the bottom bar's order.
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new RecommendTabFragment());//推荐
        fragments.add(new CommunityTabFragment());//社区
        fragments.add(new NewsTabFragment());//消息
        fragments.add(new MallTabFragment());//商城
        fragments.add(new UserTabFragment());//个人中心

        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(),fragments);
        viewPager.setAdapter(viewPagerAdapter);
        // Only onPageSelected does work. It fires for swipes and also for setCurrentItem calls
        // from the bottom bar, so the highlight follows either kind of navigation.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // All tabs go back to normal first, so only the case below is left highlighted.
                resetTextViewColor();
                resetImageViewSrc();
                switch (position) {
                    case 0:
                        mRecommendTv.setTextColor(getResources().getColor(R.color.tab_pressed));
                        mRecommendIv.setImageResource(R.drawable.home_pressed);
                        break;
                    case 1:
                        mCommunityTv.setTextColor(getResources().getColor(R.color.tab_pressed));
                        mCommunityIv.setImageResource(R.drawable.classify_pressed);
                        break;
                    case 2:
                        mNewsTv.setTextColor(getResources().getColor(R.color.tab_pressed));
                        mNewsIv.setImageResource(R.drawable.community_pressed);
                        break;
                    case 3:
                        mMallTv.setTextColor(getResources().getColor(R.color.tab_pressed));
                        mMallIv.setImageResource(R.drawable.mall_pressed);
                        break;
                    case 4:
                        mUserTv.setTextColor(getResources().getColor(R.color.tab_pressed));
                        mUserIv.setImageResource(R.drawable.user_pressed);
                        break;

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mRecommendLayout = (LinearLayout) findViewById(R.id.ll_recommend);
        mCommunityLayout = (LinearLayout) findViewById(R.id.ll_community);
        mNewsLayout = (LinearLayout) findViewById(R.id.ll_news);
        mMallLayout = (LinearLayout) findViewById(R.id.ll_mall);
        mUserLayout = (LinearLayout) findViewById(R.id.ll_user);

        // One listener serves all five layouts and switches on the view id.
        BottomLayoutListener listener = new BottomLayoutListener();
        mRecommendLayout.setOnClickListener(listener);
        mCommunityLayout.setOnClickListener(listener);
        mNewsLayout.setOnClickListener(listener);
        mMallLayout.setOnClickListener(listener);
        mUserLayout.setOnClickListener(listener);
    }

    /**
     * Called by onPageSelected before one label is set to the pressed color.
     */
    private void resetTextViewColor()
    {
        mRecommendTv.setTextColor(getResources().getColor(R.color.tab_normal));
        mCommunityTv.setTextColor(getResources().getColor(R.color.tab_normal));
        mNewsTv.setTextColor(getResources().getColor(R.color.tab_normal));
        mMallTv.setTextColor(getResources().getColor(R.color.tab_normal));
        mUserTv.setTextColor(getResources().getColor(R.color.tab_normal));
    }

    /**
     * Called by onPageSelected before one icon is switched to its pressed image.
     */
    private void resetImageViewSrc() {
        mRecommendIv.setImageResource(R.drawable.home_normal);
        mCommunityIv.setImageResource(R.drawable.classify_normal);
        mNewsIv.setImageResource(R.drawable.community_normal);
        mMallIv.setImageResource(R.drawable.mall_normal);
        mUserIv.setImageResource(R.drawable.user_normal);
    }
    /**
     * ViewPager适配器
     */
    class ViewPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * The constructor replaces this empty list with the caller's list, so the adapter's
         * positions are that list's indices.
         */
        List<Fragment> fragments = new ArrayList<Fragment>();
        public ViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment for the position is already
            // held by the fragment manager, so the same instances from the list are reused.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * 底部常态下各个Layout的事件监听器
     */
    class BottomLayoutListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v) {
            // Passing false jumps straight to the page without the scroll animation; clicks from
            // any other view id are ignored.
            switch (v.getId()) {
                case R.id.ll_recommend:
                    viewPager.setCurrentItem(0,false);
                    break;
                case R.id.ll_community:
                    viewPager.setCurrentItem(1,false);
                    break;
                case R.id.ll_news:
                    viewPager.setCurrentItem(2,false);
                    break;
                case R.id.ll_mall:
                    viewPager.setCurrentItem(3,false);
                    break;
                case R.id.ll_user:
                    viewPager.setCurrentItem(4,false);
                    break;
            }

        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the whole task to the background instead of finishing the activity, and true
        // is returned to consume the key; with false as the argument, the move happens only when
        // this activity is the root of its task.
        if(KeyEvent.KEYCODE_BACK == keyCode){
            moveTaskToBack(false);
        }else{
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    /**
     * 通知栏权限对话框
     */
    private void isNotification() {
        // The state is logged first, then checked again; the dialog appears only when
        // notifications for the app are disabled.
        Log.e("MyMessageReceiver", "通知栏权限   " + NotificationManagerCompat.from(this)
                .areNotificationsEnabled());
        if (! NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            new MaterialDialog.Builder(ActivityMainTab.this)
                    .title("请手动将通知打开\n否则通知栏上不显示通知")
                    .positiveText("确定")
                    .negativeText("取消")
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (which == DialogAction.NEUTRAL) {
                                Log.e("onClick", "更多信息: " );
                            } else if (which == DialogAction.POSITIVE) {
                                //5.0以上到8.0以下
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                    intent.putExtra("app_package", ActivityMainTab.this.getPackageName());
                                    intent.putExtra("app_uid", ActivityMainTab.this.getApplicationInfo().uid);
                                    ActivityMainTab.this.startActivity(intent);
                                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(Uri.parse("package:" + ActivityMainTab.this.getPackageName()));
                                    ActivityMainTab.this.startActivity(intent);
                                } else {
                                    // Every other level, such as API 26 and above or below 19,
                                    // opens the app details screen; here the intent also carries
                                    // the new-task flag.
                                    Intent intent = new Intent();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", ActivityMainTab.this.getPackageName(), null));
                                    ActivityMainTab.this.startActivity(intent);

                                }
                                Log.e("onClick", "同意: " );
                            } else if (which == DialogAction.NEGATIVE) {


                                // The negative button only logs.
                                Log.e("onClick", "不同意: " );
                            }
                        }
                    })

                    .show();
        }
    }

    ///////////////////////////////////////6.0权限申请//////////////////////////////////////////

    /**
     * 申请尚未获得的权限
     */
    private void checkPermissions(String... permissions) {
        // The request is made only when the list is non-empty; the answer arrives later in
        // onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
        List<String> needRequestPermissonList = findDeniedPermissions(permissions);
        if (null != needRequestPermissonList
                && needRequestPermissonList.size() > 0) {
            ActivityCompat.requestPermissions(this,
                    needRequestPermissonList.toArray(
                            new String[needRequestPermissonList.size()]),
                    PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * 获取权限集中需要申请权限的列表
     *
     * @param permissions
     * @return
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissonList = new ArrayList<String>();
        for (String perm : permissions) {
            // A permission is listed when it is not granted, or when the system reports that a
            // rationale should be shown for it.
            if (ContextCompat.checkSelfPermission(this,
                    perm) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(
                    this, perm)) {
                needRequestPermissonList.add(perm);
            }
        }
        return needRequestPermissonList;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only a refusal clears isNeedCheck; when every permission is granted, the flag stays as
        // it was.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (!verifyPermissions(grantResults)) {
                isNeedCheck = false;
            }
        }
    }

    /**
     * 确认所有的权限是否都已经授权过了
     *
     * @param grantResults
     * @return
     */
    private boolean verifyPermissions(int[] grantResults) {
        // The method returns false at the first result that is not granted. An empty array, which
        // a cancelled request yields, returns true, so a cancelled request leaves isNeedCheck set.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
