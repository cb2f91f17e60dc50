/*
 * Modal dialog that asks for a Wi-Fi password under a given title and hands the trimmed entry to a
 * listener. Callers set the title and an optional preset password through the chained setters
 * before the dialog is shown, because onCreate reads them only once while building the views. The
 * close icon and the confirm button both go through onClick. The dialog does not dismiss itself on
 * confirm, so the listener has to close it.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.eltefen.h5.app.R;

public class ConfigWifiDialog extends Dialog implements View.OnClickListener{


    private EditText editText;
    private ImageView ivDelete;
    private TextView tv_positive;
    private Context context;
    /**
     * Receives the confirmed password. While it is null, onClick ignores every click, including
     * the close icon.
     */
    private MyDialogListener listener;

    private TextView dialog_tip;
    private  String title;
    private  String password;

    public ConfigWifiDialog setMyTitle(String title) {
        this.title = title;
       return this;
    }

    public ConfigWifiDialog setMyPwd(String password) {
        this.password = password;

        return this;
    }



    public ConfigWifiDialog(Context context) {
        super(context);
        this.context = context;
    }

    public ConfigWifiDialog(Context context, int themeResId, MyDialogListener Listener) {
        super(context, themeResId);
        this.context = context;
        this.listener = Listener;
    }

    public   ConfigWifiDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setDialogListener(MyDialogListener listener){
        this.listener = listener;
    }

    public  interface MyDialogListener{
        public void onClickPositive(String s);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_config_wifi_layout);
        // 设置居中
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);

        dialog_tip = findViewById(R.id.dialog_tip);
        dialog_tip.setText(title);

        findViewById(R.id.iv_close).setOnClickListener(this);

        editText = findViewById(R.id.et_wifi_password);
        // A preset password is shown with the cursor placed after its last character. An empty or
        // null preset leaves the field blank.
        if(!TextUtils.isEmpty(password)) {
            editText.setText(password);
            editText.setSelection(password.length());
        }
        tv_positive = findViewById(R.id.tv_positive);
        tv_positive.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        // Confirm passes the trimmed text, so "  abc " arrives as "abc" and input of only spaces
        // arrives as an empty string.
        if(listener != null) {
            switch (v.getId()) {
                case R.id.iv_close:
                    dismiss();
                    break;
                case R.id.tv_positive:
                    String s = editText.getText().toString().trim();
                    listener.onClickPositive(s);
                    break;


                default:
                    break;
            }
        }
    }
}
