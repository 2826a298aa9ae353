/*
 * Runs the overlay permission flow as a short-lived dialog-themed activity. onCreate asks
 * FloatingWindow's listener to show a confirmation. Confirm opens the system overlay settings page
 * for this package, and cancel reports ERROR_FLOATINGWINDOW_NOT_PERMISSION. On return from
 * settings, the permission is checked again, the result is passed to FloatingWindow.onPermission,
 * and the activity finishes.
 */
package com.eldevan.application.floating;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

public class RequestFloatingWindowActivity extends Activity {

    /**
     * Request code used to match the settings screen's result in onActivityResult.
     */
    final int REQUEST_FLOAT = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before any content is set, which is why it sits right after
        // super.onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(0,0);

        confirmAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case REQUEST_FLOAT:
                onRequestFloatingWindowResult(resultCode, data);
                break;
        }
    }

    public interface RequestConfirmListener{
        void onConfirm();
        void onCancel();
    }

    /**
     * 确认请求
     */
    public void confirmAction(){
        FloatingWindow.getInstance().showRequestConfirmTips(this, new RequestConfirmListener() {
            @Override
            public void onConfirm() {
                requestFloatingWindow();
            }

            @Override
            public void onCancel() {
                onActivityActionComplete(FloatingWindow.ERROR_FLOATINGWINDOW_NOT_PERMISSION);
            }
        });
    }

    /**
     * 请求浮窗权限
     */
    public void requestFloatingWindow(){
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_FLOAT);
    }

    /**
     * 请求浮窗权限回调
     * @param resultCode
     * @param data
     */
    public void onRequestFloatingWindowResult(int resultCode, Intent data){
        // The outcome is decided by canDrawOverlays alone; resultCode and data are not read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            onActivityActionComplete(FloatingWindow.ERROR_FLOATINGWINDOW_NOT_PERMISSION);
        } else{
            onActivityActionComplete(null);
        }
    }

    /**
     * Activity操作完成事件
     */
    public void onActivityActionComplete(String errorCode){
        FloatingWindow.getInstance().onPermission(errorCode);
        // Reports before finishing, so the FloatingWindow listener runs while this activity still
        // exists.
        finish();
    }
}
