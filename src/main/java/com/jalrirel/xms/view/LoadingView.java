package com.jalrirel.xms.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * The app's one shared "loading" dialog. show keeps a single dialog per screen; dismiss may be
 * called any number of times and from any thread.
 */
public class LoadingView {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static ProgressDialog dialog;
    private static Activity owner;

    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (dialog != null && dialog.isShowing() && owner == activity) {
            return;
        }
        dismiss();
        owner = activity;
        dialog = new ProgressDialog(activity);
        dialog.setMessage("加载中...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
            return;
        }
        // A destroyed screen has already dropped the dialog's window, so only a live one is closed.
        if (dialog != null && dialog.isShowing() && !owner.isDestroyed()) {
            dialog.dismiss();
        }
        dialog = null;
        owner = null;
    }
}
