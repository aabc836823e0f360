/*
 * Sets up the app's services at start-up and holds the signed-in user's fields in memory, backed
 * by the AppShareData store. onCreate first creates the store in every process. It then sets up
 * crash reporting, the Volley queue, the activity map and the database and SD helpers, but only
 * when the process name equals the main package. Afterwards it registers the push channel and
 * builds the OSS client whatever the process. Getters refill an empty or zero field from the
 * store, setters write the store and then the field, and activities registered through addActivity
 * can be finished together by closeActivities or release.
 */
package com.jalrirel.xms;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.media.MediaService;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.jalrirel.xms.db.DBOpenHelper;
import com.jalrirel.xms.model.UserInfoItem;
import com.jalrirel.xms.model.VersionItem;
import com.jalrirel.xms.tools.AppShareData;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.SDTool;
import com.jalrirel.xms.tools.StringUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.List;

public class MyApplication extends Application implements SysConstants {

	private static final String TAG = "Init";

	/**
	 * Assigned only in the main process inside onCreate, so getInstance returns null in any other
	 * process of the app.
	 */
	private static MyApplication instance;

	public static MediaService mediaService;

	public VersionItem version = null;

	private AppShareData mAppShareData;

	public final static String NAMESPACE = "xms";

	private String password;

	/**
	 * Created only in the main process; getHttpQueue returns null everywhere else.
	 */
	public static RequestQueue queue;

	private String phone;

	private String openId;

	private String userId;

	private String accessToken;

	private String token;

	private String time;

	private int type;

	private int msgCount;

	private UserInfoItem myInfoItem;

	/**
	 * Keyed by the activity's simple class name, so adding a second instance of the same class
	 * replaces the first entry. It stays null outside the main process, which turns addActivity
	 * and closeActivities into no-ops there.
	 */
	private HashMap<String, Activity> mActivitys;

	private OSS oss;

	/**
	 * Uses the xms.server system property when it is set, otherwise the fixed OSS host.
	 */
	String endpoint = SysConfig.SERVER != null ? SysConfig.SERVER : "http://oss-cn-hangzhou.aliyuncs.com";


	public static RequestQueue getHttpQueue() {
		return queue;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 初始化

		// 推送在每个进程中初始化，其回调要读用户id，所以共享数据在每个进程中都创建
		mAppShareData = new AppShareData(this);
		// When the running-process list is unavailable this is null, and none of the main-process
		// setup below runs.
		String processName = getProcessName(this, android.os.Process.myPid());
		if (processName != null) {
			LogUtils.e(NAMESPACE, "processName = " + processName);
			if (processName.equals("com.jalrirel.xms")) {// 判断进程名，保证只有主进程运行
				// The server override is applied before initCrashReport, so it is already in place
				// when reporting starts.
				if (SysConfig.SERVER != null) CrashReport.setServerUrl(SysConfig.SERVER + "/bugly");
				CrashReport.initCrashReport(getApplicationContext(),"YOUR_BUGLY_APP_ID", true);
				instance = this;
				queue = Volley.newRequestQueue(getApplicationContext());
				LogUtils.setLogType(SysConfig.LOG_TYPE);
				LogUtils.i(NAMESPACE, "MyApplication onCreate() ...");
				mActivitys = new HashMap<String, Activity>();
				// 初始化数据库
				DBOpenHelper.getInstace();
				SDTool.getInstance();
			}
		}



		// Both calls sit outside the process-name check and after the store is created, so they
		// run in every process that starts the application.
		initALIYUNCloudChannel(getApplicationContext());

		init();

	}

	// 阿里云推送
	public CloudPushService pushService;


	/**
	 * Initialises the push factory, fetches the media service, then registers the device. When
	 * registration succeeds, the stored user id is bound as the push account and setTime records
	 * the moment of binding; a missing user id is only logged. A null push service returns before
	 * registration is attempted.
	 */
	private void initALIYUNCloudChannel(final Context context) {
		PushServiceFactory.init(context);
		mediaService = AlibabaSDK.getService(MediaService.class);
		pushService = PushServiceFactory.getCloudPushService();
		if (pushService == null) {
			Log.d("SampleApp", "init cloudchannel null");
			return;
		}
		pushService.register(context, new CommonCallback() {
			@Override
			public void onSuccess(String response) {
				Log.d("SampleApp", "init cloudchannel success " + pushService.getDeviceId());
				LogUtils.e(NAMESPACE, "init cloudchannel success");
				LogUtils.e(NAMESPACE, "init CloudPushService success, device id: "
								+ pushService.getDeviceId()
								+ ", UtDid: "
								+ pushService.getUTDeviceId()
								+ ", Appkey: "
								+ AlibabaSDK
										.getGlobalProperty("com.alibaba.app.appkey"));

				// 有用户id时绑定账号
				if (StringUtils.isEmpty(getMyUserId()))
					LogUtils.e(NAMESPACE, "userId 为空！！！");
				else {
					LogUtils.e(NAMESPACE, "绑定userId = " + getMyUserId());
					pushService.bindAccount(getMyUserId(), new CommonCallback() {
						@Override
						public void onSuccess(String response) {
						}

						@Override
						public void onFailed(String errorCode, String errorMessage) {
						}
					});

					// Stores epoch milliseconds as a decimal string, which getTime later parses
					// back, e.g. "12345" becomes 12345L.
					setTime(System.currentTimeMillis() + "");
				}
			}

			@Override
			public void onFailed(String errorCode, String errorMessage) {
				Log.d("SampleApp", "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
			}
		});
	}

	/**
	 * 初始化OSS客户端
	 */
	private void init() {
		// Credentials come from the /oss path of the configured server, or from the default host
		// when the property is absent.
		OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider(SysConfig.SERVER != null ? SysConfig.SERVER + "/oss" : "https://app.example/oss");

		ClientConfiguration conf = new ClientConfiguration();
		conf.setConnectionTimeout(15 * 1000); // 连接超时，15秒
		conf.setSocketTimeout(15 * 1000); // socket超时，15秒
		conf.setMaxConcurrentRequest(5); // 最大并发请求数
		conf.setMaxErrorRetry(2); // 失败后最大重试次数

		// Built once per process in onCreate; getOssClient hands out this same instance.
		oss = new OSSClient(getApplicationContext(), endpoint, credentialProvider, conf);

	}

	public OSS getOssClient() {
		return oss;
	}

	/**
	 * Scans the running processes linearly for a matching pid and returns null when the list is
	 * null or no entry matches.
	 */
	public static String getProcessName(Context cxt, int pid) {
		ActivityManager am = (ActivityManager) cxt
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		if (runningApps == null) {
			return null;
		}
		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
			if (procInfo.pid == pid) {
				return procInfo.processName;
			}
		}
		return null;
	}

	public PackageInfo getAppInfo() {
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = new PackageInfo();
			packageInfo.versionCode = 1;
			packageInfo.versionName = "1.0";
		}
		return packageInfo;
	}

	public VersionItem getVersion() {
		return version;
	}

	public void setVersion(VersionItem version) {
		this.version = version;
	}

	/**
	 * 获取用户ID
	 *
	 * @return
	 */
	public String getMyUserId() {
		// A non-empty cached value is returned directly; an empty one causes a read of key u_id
		// from the store on every call until a value is found.
		if (StringUtils.isEmpty(userId))// 判断是含磁盘取
			userId = mAppShareData.getString("u_id");
		return userId;
	}

	/**
	 * 保存用户ID
	 *
	 * @param userId
	 */
	public void setUserId(String userId) {
		// Writing the store first means the value outlives the process; the field is then updated
		// so the next get skips the store.
		mAppShareData.setData("u_id", userId);
		this.userId = userId;
	}

	/**
	 * 获取手机号码
	 *
	 * @return
	 */
	public String getPhone() {
		if (StringUtils.isEmpty(phone))// 判断是含磁盘取
			phone = mAppShareData.getString("phone");
		return phone;
	}

	/**
	 * 保存手机号码
	 *
	 * @param phone
	 */
	public void setPhone(String phone) {
		mAppShareData.setData("phone", phone);
		this.phone = phone;
	}

	/**
	 * 获取用户密码
	 *
	 * @return
	 */
	public String getPassword() {
		if (StringUtils.isEmpty(password))// 判断是含磁盘取
			password = mAppShareData.getString("password");
		return password;
	}

	/**
	 * 保存用户密码
	 *
	 * @param password
	 */
	public void setPassword(String password) {
		mAppShareData.setData("password", password);
		this.password = password;
	}

	/**
	 * 获取OpenId
	 *
	 * @return
	 */
	public String getOpenId() {
		if (StringUtils.isEmpty(openId))
			openId = mAppShareData.getString("openId");
		return openId;
	}

	/**
	 * 保存OpenId
	 *
	 * @param openId
	 */
	public void setOpenId(String openId) {
		mAppShareData.setData("openId", openId);
		this.openId = openId;
	}

	/**
	 * 获取accessToken
	 *
	 * @return
	 */
	public String getAccessToken() {
		if (StringUtils.isEmpty(accessToken))
			accessToken = mAppShareData.getString("accessToken");
		return accessToken;
	}

	/**
	 * 保存accessToken
	 *
	 * @param accessToken
	 */
	public void setAccessToken(String accessToken) {
		mAppShareData.setData("accessToken", accessToken);
		this.accessToken = accessToken;
	}

	/**
	 * 获取TYPE
	 *
	 * @return
	 */
	public int getType() {
		// Zero doubles as "not loaded", so a stored type of 0 is re-read from the store on every
		// call.
		if (type == 0)
			type = mAppShareData.getInt("type");
		return type;
	}

	/**
	 * 保存type
	 *
	 * @param type
	 */
	public void setType(int type) {
		mAppShareData.setData("type", type);
		this.type = type;
	}

	/**
	 * 获取MsgCount
	 *
	 * @return
	 */
	public int getMsgCount() {
		// As with type, a count of 0 sends each call back to the store.
		if (msgCount == 0)
			msgCount = mAppShareData.getInt("msgCount");
		return msgCount;
	}

	/**
	 * 保存MsgCount
	 *
	 * @param msgCount
	 */
	public void setMsgCount(int msgCount) {
		mAppShareData.setData("msgCount", msgCount);
		this.msgCount = msgCount;
	}

	/**
	 * Unlike the other string getters, an empty stored token is normalised to "", so this never
	 * returns null.
	 */
	public String getToken() {
		if (StringUtils.isEmpty(token))// 判断是含磁盘取
		{
			token = mAppShareData.getString("token");
			if (StringUtils.isEmpty(token)) {
				token = "";
			}
		}
		return token;
	}

	public void setToken(String token) {
		mAppShareData.setData("token", token);
		this.token = token;
	}

	/**
	 * A missing value is treated as "0"; a string that fails to parse is logged and yields 0, e.g.
	 * "abc" gives 0.
	 */
	public long getTime() {

		try {
			if (StringUtils.isEmpty(time)) {
				time = mAppShareData.getString("time");
				if (StringUtils.isEmpty(time))
					time = "0";
			}
			return Long.parseLong(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;


	}

	public void setTime(String time) {
		mAppShareData.setData("time", time);
		this.time = time;
	}

	/**
	 * 获取个人信息
	 *
	 * @return
	 */
	public UserInfoItem getMyInfo() {
		// Only a null field triggers loading the myInfo object; once loaded, the cached object is
		// returned without touching the store.
		if (myInfoItem == null)
			myInfoItem = mAppShareData.getObject("myInfo", UserInfoItem.class);
		return myInfoItem;
	}

	/**
	 * 保存个人信息
	 *
	 * @param myInfoItem
	 */
	public void setMyInfo(UserInfoItem myInfoItem) {
		mAppShareData.setObject("myInfo", myInfoItem);
		this.myInfoItem = myInfoItem;
	}

	/**
	 * 获取是否加载使用引导页面
	 *
	 * @return
	 */
	public boolean isLoadGuide() {
		// Defaults to true when nothing is stored, so it reports true until setLoadGuide stores
		// false.
		return mAppShareData.getBoolean("load_guide", true);
	}

	/**
	 * 保存加载引导页面
	 *
	 * @param isLoad
	 */
	public void setLoadGuide(boolean isLoad) {
		mAppShareData.setData("load_guide", isLoad);
	}

	public void addActivity(Activity activity) {
		if (mActivitys != null) {
			mActivitys.put(activity.getClass().getSimpleName(), activity);
		}
	}

	public void closeActivities() {

		if (mActivitys != null) {
			// Keys are copied to an array first so entries can be removed inside the loop without
			// changing the key set being walked.
			Object[] keys = mActivitys.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				String key = (String) keys[i];
				Activity activity = mActivitys.get(key);
				if (activity != null) {
					// Activities that are already finishing are not finished again, but their
					// entries are still removed.
					if (!activity.isFinishing()) {
						activity.finish();
					}
				}
				mActivitys.remove(key);
			}
		}
	}

	public void clearMemory() {
		// Asks for a collection and then for pending finalizers to run; the runtime treats both as
		// requests.
		Runtime.getRuntime().gc();
		Runtime.getRuntime().runFinalization();
	}

	/**
	 * Finishes the tracked activities, runs onTerminate, then ends the process with status 0;
	 * nothing after System.exit runs.
	 */
	public void release() {
		closeActivities();
		onTerminate();
		System.exit(0);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		java.lang.System.gc();

	}
}
