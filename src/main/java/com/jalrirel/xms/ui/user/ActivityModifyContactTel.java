/*
 * Lets the user edit the contact phone in the profile stored in MyApplication and saves it with
 * NetManager.modifyInfoExt. The stored contact name and address are sent back unchanged alongside
 * the new number. Only after a successful reply is the number written into the UserInfoItem and
 * the screen closed. When no profile is stored, the screen shows an error toast and closes at
 * once.
 */
package com.jalrirel.xms.ui.user;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.model.UserInfoItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.view.LoadingView;

/**
 * 修改联系人电话界面
 */
public class ActivityModifyContactTel extends ActivityBase {

    private TextView saveTv;
    private EditText contentEt;

    /**
     * Profile taken from MyApplication in onCreate; a successful save updates its contact phone
     * through the setter.
     */
    private UserInfoItem myInfo;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_contact_tel);
        myInfo = MyApplication.getInstance().getMyInfo();
        if (myInfo == null) {
            showToast("数据出错了~");
            finish();
            // Returning right after finish keeps initView and initListener from dereferencing a
            // null myInfo.
            return;
        }
        initView();

        initListener();
    }

    private void initView() {
        saveTv = (TextView) findViewById(R.id.save);
        contentEt = (EditText) findViewById(R.id.aty_modify_info_et);
        // The field starts filled with the current number, so the user edits it rather than
        // retyping it.
        contentEt.setText(myInfo.getContact_tel());
    }

    private void initListener() {
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is trimmed and must then pass isMobilePhone; anything that fails the
                // check, empty input included, stops here with a toast.
                final String contactTel = contentEt.getText().toString().trim();
                //验证手机号码
                if (!StringUtils.isMobilePhone(contactTel)) {
                    showToast("请输入正确的手机号码！");
                    return;
                }
                doSave(contactTel);
            }
        });
    }

    //保存
    private void doSave(final String contactTel) {
        LoadingView.show(this);

        // Only the phone changes; the name and address come from myInfo, so a save never clears
        // them.
        NetManager.modifyInfoExt(myInfo.getContact_name(), contactTel, myInfo.getUser_addr(), new NetManager.Callback() {
            @Override
            public void onSuccess(final String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        //解析数据
                        try {
                            // A null body dismisses the loading view but neither updates myInfo
                            // nor closes the screen.
                            if (data != null) {
                                showToast("保存成功~");
                                myInfo.setContact_tel(contactTel);
                                finish();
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
                        LoadingView.dismiss();
                        if (StringUtils.isEmpty(aMsg)) {
                            showToast("操作失败! ");
                        } else {
                            // The toast shows the message with its code, for example "x：3", and
                            // the screen stays open so the user can try again.
                            showToast(aMsg + "：" + aResult);
                        }
                    }
                });
            }
        });
    }
}
