/*
 * Shows the signed-in user's profile cached in MyApplication and lets the user replace the avatar;
 * each other row opens its own edit screen. onResume re-reads the cached profile each time, so
 * values changed on those screens appear on return. Tapping the avatar opens a two-item chooser,
 * then launches Activity_UserCamera with options that name the file to write. On RESULT_OK,
 * uploadImgBig uploads that file, and doSave sends the returned URL with the other profile fields
 * through NetManager.modifyInfo. imgPath is shared by loadUserCamera, onActivityResult,
 * uploadImgBig and doSave, so it must be set before the camera screen starts.
 */
package com.jalrirel.xms.ui.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.model.UserInfoItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.ImageUpload;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.SDTool;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.ui.camera.Activity_UserCamera;
import com.jalrirel.xms.ui.camera.USER_CAMERA;
import com.jalrirel.xms.ui.imgs.util.ImageItem;
import com.jalrirel.xms.view.LoadingView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;

public class ActivityMyInfo extends ActivityBase {
	
	private ImageView headImg;
	private LinearLayout nicknameLayout;
	private LinearLayout sexLayout;
	private LinearLayout signLayout;
	private LinearLayout contactNameLayout;
	private LinearLayout contactTelLayout;
	private LinearLayout userAddrLayout;
	private TextView nickname;
	private TextView sex;
	private TextView sign;
	private TextView contactName;
	private TextView contactTel;
	private TextView userAddr;
	
	private UserInfoItem myInfo;
	
	/**
	 * Request code passed to startActivityForResult in loadUserCamera and matched in
	 * onActivityResult; results for any other request code are ignored here.
	 */
	private final int GET_IMAGE = 20160905;
	private USER_CAMERA mUSER_CAMERA;
	private String imgName;
	/**
	 * Absolute target file for the picture, rebuilt on every loadUserCamera call; read later to
	 * upload the file and to show it in the header after a successful save.
	 */
	private String imgPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_info);
		initView();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetched here instead of in onCreate so edits saved by the Modify screens show when the
		// user comes back; doSave also reads the unchanged fields from this object.
		this.myInfo = MyApplication.getInstance().getMyInfo();
		this.refreshView(this.myInfo);
	}

	private void initView() {
		this.nicknameLayout = (LinearLayout) this.findViewById(R.id.aty_my_info_nickname_layout);
		this.sexLayout = (LinearLayout) this.findViewById(R.id.aty_my_info_sex_layout);
		this.signLayout = (LinearLayout) this.findViewById(R.id.aty_my_info_sign_layout);
		this.contactNameLayout = (LinearLayout) this.findViewById(R.id.aty_my_info_contact_name_layout);
		this.contactTelLayout = (LinearLayout) this.findViewById(R.id.aty_my_info_contact_tel_layout);
		this.userAddrLayout = (LinearLayout) this.findViewById(R.id.aty_my_info_user_addr_layout);
		this.nickname = (TextView) this.findViewById(R.id.aty_my_info_nickname);
		this.sex = (TextView) this.findViewById(R.id.aty_my_info_sex);
		this.sign = (TextView) this.findViewById(R.id.aty_my_info_sign);
		this.contactName = (TextView) this.findViewById(R.id.aty_my_info_contact_name);
		this.contactTel = (TextView) this.findViewById(R.id.aty_my_info_contact_tel);
		this.userAddr = (TextView) this.findViewById(R.id.aty_my_info_user_addr);
		this.headImg = (ImageView) this.findViewById(R.id.aty_my_info_head_img);
	}

	private void refreshView(UserInfoItem info) {
		this.nickname.setText(info.getNickName());
		// Only a value of 1 gives the first label; 0, 2 or any other value shows the second.
		this.sex.setText(info.getSex() == 1?"男":"女");
		this.sign.setText(info.getSign());
		this.contactName.setText(info.getContact_name());
		this.contactTel.setText(info.getContact_tel());
		this.userAddr.setText(info.getUser_addr());
		
		try {
			// An empty URL skips the network and shows the default drawable; otherwise Picasso
			// uses that same drawable as placeholder and on load error.
			if(!StringUtils.isEmpty(info.getAvatarUrl())){
				Picasso.with(this).load(StringUtils.toUtf8String(info.getAvatarUrl())).placeholder(R.drawable.default_avatar_bg).error(R.drawable.default_avatar_bg).into(this.headImg);
			}else{
				this.headImg.setImageResource(R.drawable.default_avatar_bg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.headImg.setImageResource(R.drawable.default_avatar_bg);
		}
	}

	private void initListener() {
		this.findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityMyInfo.this.finish();
			}
		});

		this.nicknameLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityMyInfo.this.startActivity(new Intent(ActivityMyInfo.this, ActivityModifyNickname.class));
			}
		});

		this.sexLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityMyInfo.this.startActivity(new Intent(ActivityMyInfo.this, ActivityModifySex.class));
			}
		});

		this.signLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityMyInfo.this.startActivity(new Intent(ActivityMyInfo.this, ActivityModifySign.class));
			}
		});

		this.contactNameLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityMyInfo.this.startActivity(new Intent(ActivityMyInfo.this, ActivityModifyContactName.class));
			}
		});

		this.contactTelLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityMyInfo.this.startActivity(new Intent(ActivityMyInfo.this, ActivityModifyContactTel.class));
			}
		});

		this.userAddrLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityMyInfo.this.startActivity(new Intent(ActivityMyInfo.this, ActivityModifyUserAddr.class));
			}
		});

		this.headImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMyInfo.this.showUploadImg();
			}
		});
	}

	private void showUploadImg() {
		new AlertDialog.Builder(ActivityMyInfo.this)
				.setTitle("上传图片")
				.setItems(new String[]{"手机拍照","本地图片"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 1 = take photo, 2 = pick from local images
						if(which == 0){
							loadUserCamera(USER_CAMERA.CHOOSE_CAMERA);
						}else{
							loadUserCamera(USER_CAMERA.CHOOSE_ALUMB);
						}
						dialog.dismiss();
					}
				})
				.show();
	}
	
	/**
	 * Options ask for no crop, 600x600 output at quality 100, a 100x100 minimum source size and a
	 * file-path result; type selects camera or album.
	 */
	private void loadUserCamera(int type){
		mUSER_CAMERA = new USER_CAMERA();
		mUSER_CAMERA.setCompressQuality(100);
		mUSER_CAMERA.setSrcMinSize(100, 100);
		mUSER_CAMERA.setOutImageSize(600, 600);
		mUSER_CAMERA.setHasDoCrop(false);
		mUSER_CAMERA.setResultType(USER_CAMERA.resultFilePath);
		mUSER_CAMERA.setChooseMedia(type);
		//生成唯一的名字
		imgName = "user_img_" + System.currentTimeMillis();
		imgPath = SDTool.getInstance().getImgDir(imgName);
		LogUtils.i("xms", "imgPath = " + imgPath);
		mUSER_CAMERA.setSaveFilePath(imgPath);

		Bundle bundle = new Bundle();
		// All options travel as one Serializable extra under this key.
		bundle.putSerializable("USER_CAMERA_OPT", mUSER_CAMERA);

		Intent intent = new Intent();
		intent.setClass(ActivityMyInfo.this, Activity_UserCamera.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, GET_IMAGE);
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A cancelled or failed pick leaves the avatar unchanged. The returned Intent is not read:
    	// the picture is found through imgPath, which was set before launch.
    	if (resultCode == RESULT_OK) {
		    LogUtils.i("xms","resultCode == RESULT_OK");
		
		    if (requestCode == GET_IMAGE) {
		        LogUtils.i("xms","我拿图片回来了……");
		        if(!StringUtils.isEmpty(imgPath)){
		        	uploadImgBig();
		        }
		    }
		}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void uploadImgBig() {
    	LogUtils.e("xms", "上传图片中 imgName = " + imgName);
		LoadingView.show(ActivityMyInfo.this);
		// One folder per day; the pattern does not zero-pad month or day.
		String folder = "base/cover/" + StringUtils.getDateTimeToString(Calendar.getInstance(),"yyyyMd");

		ArrayList<ImageItem> showList = new ArrayList<ImageItem>();
		// A single item holding the local file; showList is passed in empty.
		ArrayList<ImageItem> uploadList = new ArrayList<ImageItem>();
		ImageItem item = new ImageItem();
		item.setImagePath(imgPath);
		uploadList.add(item);
		ImageUpload.newUploadImages(uploadList, folder, showList,
				new ImageUpload.OnStateListener() {

					@Override
					public void onFinish(final ArrayList<ImageItem> uploaded) {
						// The callback may arrive off the UI thread, so views and the loading view
						// are only touched inside runOnUiThread.
						ActivityMyInfo.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LogUtils.e("xms", "上传图片成功");
								if (uploaded != null && !uploaded.isEmpty()) {
									// Only the first uploaded item's URL is saved; an empty URL
									// just closes the loading view without calling the server.
									if(!StringUtils.isEmpty(uploaded.get(0).getUrl())){
										ActivityMyInfo.this.doSave(uploaded.get(0).getUrl());
									}else{
										LoadingView.dismiss();
									}
								}
							}
						});
					}

					@Override
					public void onError(String info) {
						// Arrives on the upload thread, like onFinish; the toast needs the UI thread.
						ActivityMyInfo.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LoadingView.dismiss();
								LogUtils.e("xms", "上传图片失败 ");
								Toast.makeText(ActivityMyInfo.this, "图片上传失败，请重试~", Toast.LENGTH_SHORT).show();
							}
						});
					}

					// Progress updates are ignored; the loading view stays up until finish or
					// error.
					@Override
					public void onProgress(String progress) {

					}
				});
	}


	/**
	 * Sends the user's phone, current nickname, sign and sex alongside the new avatar URL, so the
	 * request changes only the avatar.
	 */
	private void doSave(final String avatarUrl) {
    	NetManager.modifyInfo(myInfo.getUserTel(), avatarUrl, myInfo.getNickName(), 
    			myInfo.getSign(), myInfo.getSex(), new NetManager.Callback() {
			@Override
			public void onSuccess(final String data) {
				ActivityMyInfo.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LoadingView.dismiss();
						try {
							// Any non-null response counts as success. The cached profile gets the
							// new URL so the next refresh uses it, while the header shows the
							// local file at once without downloading it again.
							if(data != null){
								showToast("保存成功~");
								myInfo.setAvatarUrl(avatarUrl);
								headImg.setImageBitmap(BitmapFactory.decodeFile(imgPath));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			@Override
			public void onFail(final int result, final String msg) {
				ActivityMyInfo.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LoadingView.dismiss();
						// A server message is shown together with the numeric result code; a
						// missing message shows a generic failure text.
						if(StringUtils.isEmpty(msg)){
							showToast("操作失败! ");
						}else{
							showToast(msg + "：" + result);
						}
					}
				});
			}
		});

	}

}
