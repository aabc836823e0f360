/*
 * Decides whether a fetched VersionItem means an update and hands the result to UpdateManager.
 * manualUpdate, autoUpdate and setAutoUpdate only record the isAutoUpdate flag, and initUpdate
 * later passes that flag to UpdateManager.Run.
 */
package com.jalrirel.xms.tools;

import android.app.Activity;
import android.content.Context;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.model.VersionItem;

public class ClassUpdate {
	private Context mContext = null;
	private UpdateManager updateManager = null;
	private boolean isAutoUpdate = false;
	
	public ClassUpdate(Context context)
	{
		mContext = context;
	}
	
	/**
	 * 说明：手动更新
	 */
	public void manualUpdate(Activity activity){
		//此处要设置为手动更新
		isAutoUpdate = false;
		_checkUpdate(activity);
	}
	
	/**
	 * 说明：自动更新
	 */
	public void autoUpdate(Activity activity){
		//此处要设置为自动更新
		isAutoUpdate = true;
		_checkUpdate(activity);
	}

	private void _checkUpdate(Activity activity){
	}

	/**
	 * 说明：进行更新的初始化
	 */
	public void initUpdate(VersionItem item){
		if( updateManager == null )
		{
			// The UpdateManager is created on the first call with the constructor's context and is
			// reused by every later call.
			updateManager = new UpdateManager(mContext);
		}
		
		// The local versionCode and versionName are read before the null check, so a null item
		// leaves only the manager created and runs nothing.
		int iLocalVersion = MyApplication.getInstance().getAppInfo().versionCode;
		String strLocalVersion = MyApplication.getInstance().getAppInfo().versionName;
		//如果获取到更新数据
		if(item != null){
			int iVersionNew = item.getVersionCode();
			
			//========进行版本相同的检查===========
			//本地版本不低于服务器版本时，更新标志为0
			boolean bSame = (iLocalVersion >= iVersionNew);
			//设置更新标志(0：无新版本，1：可忽略，2：必须更新)
			int iUpdateFlag = 0;
			//有新版本更新
			if( !bSame )
			{
			    // With local version 5 and server version 6, the flag becomes 2 if the item is
			    // forced and 1 if it is not. With local version 6 and server version 6, it stays
			    // 0.
			    iUpdateFlag = 2;
				if( item.isForced() == false ){
					iUpdateFlag = 1;
				}
			}
			updateManager.setVersionInfo(iUpdateFlag, strLocalVersion, item.getVersionName(),item.getDownloadUrl() );		
			updateManager.Run(isAutoUpdate);
		}
	}

	/**
	 * 说明：设置是否自动更新
	 */
	public void setAutoUpdate(boolean auto){
		isAutoUpdate = auto;
	}
}
