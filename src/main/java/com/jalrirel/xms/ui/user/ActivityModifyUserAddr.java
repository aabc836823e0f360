/*
 * Lets the user edit their delivery address. Unlike the other profile screens, it saves through
 * modifyInfoExt, which takes the contact name, contact phone and address. The field starts with
 * the cached address, empty trimmed input is rejected, and the cached UserInfoItem is updated and
 * the screen closed only on a non-null success reply. Callbacks switch to the UI thread before
 * touching views.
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
 * Description： 修改收货地址
 */
public class ActivityModifyUserAddr extends ActivityBase{

    private EditText contentEt;
    private TextView saveTv;

    private UserInfoItem myInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_user_addr);
        myInfo = MyApplication.getInstance().getMyInfo();
        // Returning early keeps initView from calling getUser_addr on null.
        if(myInfo==null){
            showToast("数据出错了~");
            this.finish();
            return;
        }

        initView();
        initListener();
    }


    private void initView(){
        saveTv = (TextView) findViewById(R.id.save);
        contentEt = (EditText) findViewById(R.id.aty_modify_info_et);
        // Prefills the field so the user edits the current address.
        contentEt.setText(myInfo.getUser_addr());
    }

    private void initListener(){
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes space-only input empty, so it is rejected below.
                String  userAddr = contentEt.getText().toString().trim();
                if (StringUtils.isEmpty(userAddr)) {
                    showToast("请输入收货地址！");
                    return ;
                }

                doSave(userAddr);
            }
        });
    }

    private void doSave(final String  userAddr){
        LoadingView.show(this);
        // The contact name and phone come unchanged from the cache, so only the address differs
        // from the stored values.
        NetManager.modifyInfoExt( myInfo.getContact_name(), myInfo.getContact_tel() , userAddr, new NetManager.Callback() {
            @Override
            public void onSuccess(String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        try {
                            // A null reply only dismisses the loading view; the screen stays open.
                            if (data!=null) {
                                showToast("保存成功~");
                                // The cached address changes only after the server accepted it.
                                myInfo.setUser_addr(userAddr);
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onFail(final int aResult,final String aMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        // The failure toast joins message and code, for example "失败" with 1 gives
                        // "失败：1".
                        if (StringUtils.isEmpty(aMsg))
                            showToast("操作失败! ");
                        else
                            showToast(aMsg+"："+aResult);
                    }
                });
            }
        });
    }
}
