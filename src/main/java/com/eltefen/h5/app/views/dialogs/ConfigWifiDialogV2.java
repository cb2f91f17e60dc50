/*
 * Modal dialog that collects a Wi-Fi network name and password and passes both, trimmed, to a
 * listener. The title from setMyTitle fills the editable name field and setMyPwd fills the
 * password, so both must be set before the dialog is shown. In onClick, the close icon dismisses
 * the dialog. On confirm, the listener is called only when the name is non-empty; otherwise a
 * toast is shown and focus moves back to the name field.
 */
package com.eltefen.h5.app.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.eltefen.h5.app.R;
import com.eltefen.h5.app.utils.ToastUtil;

public class ConfigWifiDialogV2 extends Dialog implements View.OnClickListener{


    private EditText et_wifi_name;
    private EditText et_wifi_password;
    private TextView tv_positive;
    /**
     * Used for the toast shown when the name is empty; every constructor sets it.
     */
    private Context context;
    private MyDialogListener listener;


    private  String title;
    private  String password;

    public ConfigWifiDialogV2 setMyTitle(String title) {
        this.title = title;
       return this;
    }

    public ConfigWifiDialogV2 setMyPwd(String password) {
        this.password = password;

        return this;
    }



    public ConfigWifiDialogV2(Context context) {
        super(context);
        this.context = context;
    }

    public ConfigWifiDialogV2(Context context, int themeResId, MyDialogListener Listener) {
        super(context, themeResId);
        this.context = context;
        this.listener = Listener;
    }

    public ConfigWifiDialogV2(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    public void setDialogListener(MyDialogListener listener){
        this.listener = listener;
    }

    public  interface MyDialogListener{
        /**
         * Called only with a non-empty name; pwd may be empty.
         */
        public void onClickPositive(String name, String pwd);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_config_wifi_layoutv2);
        // 设置居中
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);


        findViewById(R.id.iv_close).setOnClickListener(this);

        et_wifi_name = findViewById(R.id.et_wifi_name);
        et_wifi_name.setText(title);

        et_wifi_password = findViewById(R.id.et_wifi_password);
        // Focus starts in the password field. The name field gets focus back only after a confirm
        // with an empty name.
        et_wifi_password.requestFocus();
        if(!TextUtils.isEmpty(password)) {
            et_wifi_password.setText(password);
            et_wifi_password.setSelection(password.length());
        }
        tv_positive = findViewById(R.id.tv_positive);
        tv_positive.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        // With no listener set, neither close nor confirm does anything.
        if(listener != null) {
            switch (v.getId()) {
                case R.id.iv_close:
                    dismiss();
                    break;
                case R.id.tv_positive:
                    String name = et_wifi_name.getText().toString().trim();
                    String pwd = et_wifi_password.getText().toString().trim();
                    // The name is checked after trimming, so a name of only spaces is rejected,
                    // while an empty password is still accepted. The dialog stays open in both
                    // cases.
                    if(!TextUtils.isEmpty(name)) {
                        listener.onClickPositive(name, pwd);
                    }else {
                        ToastUtil.toastShort(context, R.string.input_wifi_name);
                        et_wifi_name.requestFocus();
                    }
                    break;


                default:
                    break;
            }
        }
    }
}
