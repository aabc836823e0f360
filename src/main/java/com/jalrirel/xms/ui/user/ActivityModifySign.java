/*
 * Lets the user edit their personal signature. The field starts with the cached sign. Save rejects
 * empty trimmed input and sends the new sign along with the other cached profile fields. The
 * cached UserInfoItem changes and the screen closes only on a non-null success reply, handled on
 * the UI thread.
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
 * Name: 修改个性签名
 */
public class ActivityModifySign extends ActivityBase{

    private EditText contentEt;
    private TextView saveTv;

    private UserInfoItem myInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_sign);
        myInfo = MyApplication.getInstance().getMyInfo();
        // Returning here keeps initView from reading the sign out of a null myInfo.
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
        // Prefills the field so the user edits the current signature.
        contentEt.setText(myInfo.getSign());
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
                // Spaces around the text are dropped, so input of only spaces counts as empty.
                String  sign = contentEt.getText().toString().trim();
                if (StringUtils.isEmpty(sign)) {
                    showToast("请输入个性签名！");
                    return ;
                }

                doSave(sign);
            }
        });
    }

    private void doSave(final String sign){
       LoadingView.show(this);
        // Only the sign is new here; phone, avatar, nickname and sex are resent from the cache.
        NetManager.modifyInfo(myInfo.getUserTel(), myInfo.getAvatarUrl(), myInfo.getNickName(), sign  , myInfo.getSex(), new NetManager.Callback() {
            @Override
            public void onSuccess(String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        try {
                            // A null reply dismisses the loading view but leaves the screen open
                            // with no toast.
                            if (data!=null) {
                                showToast("保存成功~");
                                // The shared object is changed only after success, so a failure
                                // keeps the old signature cached.
                                myInfo.setSign(sign);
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
                        // A missing message gives the generic text; otherwise the toast is message
                        // plus code, such as "错误：400".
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
