/*
 * Lets the user pick a sex from two rows, showing an image only on the chosen row. The sex field
 * starts from the cached profile and changes when a row is tapped. On save it is sent with the
 * other cached profile fields. The cached UserInfoItem is updated, and the screen closed, only
 * after a non-null success reply. Network callbacks run on the UI thread before views change.
 */
package com.jalrirel.xms.ui.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.model.UserInfoItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.view.LoadingView;

/**
 * Name: 修改性别
 */
public class ActivityModifySex extends ActivityBase{

    private TextView saveTv;
    private ImageView boyImg;
    private ImageView girlImg;
    private LinearLayout boyLayout;
    private LinearLayout girlLayout;


    private UserInfoItem myInfo;

    /**
     * The current choice. Tapping a row sets 1 for the boy row or 0 for the girl row; until then
     * it holds the cached profile value.
     */
    private int  sex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_sex);
        myInfo = MyApplication.getInstance().getMyInfo();
        // The early return keeps the code below from reading sex out of a null myInfo.
        if(myInfo==null){
            showToast("数据出错了~");
            this.finish();
            return;
        }
        sex = myInfo.getSex();

        initView();
        initListener();
    }


    private void initView(){
        saveTv = (TextView) findViewById(R.id.save);
        boyImg = (ImageView) findViewById(R.id.aty_modify_sex_boy);
        girlImg = (ImageView) findViewById(R.id.aty_modify_sex_girl);
        boyLayout = (LinearLayout) findViewById(R.id.aty_modify_sex_boy_layout);
        girlLayout = (LinearLayout) findViewById(R.id.aty_modify_sex_girl_layout);

        // Only 1 shows the boy image; any other value, such as 0 or 2, shows the girl image. A
        // cached 2 therefore shows as girl while sex stays 2, and is sent as 2 if saved before a
        // row is tapped.
        if(myInfo.getSex()==1){
            boyImg.setVisibility(View.VISIBLE);
            girlImg.setVisibility(View.GONE);
        }else{
            boyImg.setVisibility(View.GONE);
            girlImg.setVisibility(View.VISIBLE);
        }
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
                // Save works without a change and then resends the cached value.
                doSave(sex);
            }
        });

        boyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field and the images are set together, so the row with the visible image
                // always matches what save will send.
                sex = 1;
                boyImg.setVisibility(View.VISIBLE);
                girlImg.setVisibility(View.GONE);
            }
        });

        girlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sex = 0;
                boyImg.setVisibility(View.GONE);
                girlImg.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The parameter hides the field of the same name, so the callback stores the value that was
     * passed when save was tapped.
     */
    private void doSave(final int sex){
        LoadingView.show(this);
        // Only sex differs from the cached values in this request; nickname, sign, phone and
        // avatar are resent unchanged.
        NetManager.modifyInfo(myInfo.getUserTel(), myInfo.getAvatarUrl(), myInfo.getNickName(), myInfo.getSign() , sex, new NetManager.Callback() {
            @Override
            public void onSuccess(String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        try {
                            // A null reply only dismisses the loading view, and the screen stays
                            // open.
                            if (data!=null) {
                                showToast("保存成功~");
                                // The cache is written only after the server accepted the change,
                                // so a failed request leaves the old sex in place.
                                myInfo.setSex(sex);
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
                        // The failure toast joins message and code: "网络错误" with -1 gives
                        // "网络错误：-1".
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
