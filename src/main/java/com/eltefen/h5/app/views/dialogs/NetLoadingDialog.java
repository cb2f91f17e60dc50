/*
 * Shows a single loading overlay through static helpers and dismisses it again. showprogress
 * builds a new styled dialog on each call but shows and records it only when the static list is
 * empty, so repeated calls while one is visible add nothing. dismissprogress closes whatever the
 * list holds and empties it. When the user cancels the dialog, its own listener removes it from
 * the list.
 */
package com.eltefen.h5.app.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eltefen.h5.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义对话框依存
 */

public class NetLoadingDialog extends Dialog {
    /**
     * Points to the most recently built dialog, including one that was built but never shown.
     */
    private static NetLoadingDialog mLoadingProgress;
    /**
     * Static list holding the shown dialog, and so its Context, until dismissprogress clears it or
     * the user cancels the dialog.
     */
    private static  List<NetLoadingDialog> dialogs = new ArrayList<NetLoadingDialog>();

    public NetLoadingDialog(@NonNull Context context) {
        super(context);
    }

    public NetLoadingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected NetLoadingDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    //显示浮层
    public static void showprogress(Context context, boolean iscanCancel) {
        mLoadingProgress = new NetLoadingDialog(context, R.style.DialogTheme);
        mLoadingProgress.setCanceledOnTouchOutside(false);
        mLoadingProgress.setTitle("");
        mLoadingProgress.setContentView(R.layout.loading_layout);
        mLoadingProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mLoadingProgress.setCancelable(iscanCancel);
        // Removing the dialog on cancel lets the next showprogress call show a new one after a
        // back-press cancel.
        mLoadingProgress.setOnCancelListener(dialog -> dialogs.remove(dialog));
        if(dialogs.isEmpty()) {
            mLoadingProgress.show();
            dialogs.add(mLoadingProgress);
        }
    }

    //关闭浮层
    public static void dismissprogress() {
        for (NetLoadingDialog dialog:dialogs) {
            if(dialog != null)
                dialog.dismiss();
        }
        dialogs.clear();
    }
}
