/*
 * Title-less screen that asks the user for screen-capture consent and hands the resulting
 * MediaProjection and the display density to DeviceCommunication. onCreate launches the system
 * capture prompt, and onActivityResult routes the answer through onMediaProjectionResult.
 * onActivityActionComplete then delivers the outcome and finishes the screen.
 */
package com.eldevan.usbmirror.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

import com.eldevan.usbmirror.device.DeviceCommunication;

public class RequestMediaProjectionActivity extends Activity {

    private MediaProjectionManager projectionManager;
    /**
     * This request code ties the capture prompt to its answer in onActivityResult.
     */
    private int REQUEST_RECORD = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(0, 0);
        requestMediaProjection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_RECORD){
            onMediaProjectionResult(resultCode,data);
        }
    }

    public void requestMediaProjection(){
        // The manager is kept in a field because onMediaProjectionResult needs it again to turn
        // the granted result into a MediaProjection.
        projectionManager = (MediaProjectionManager) this.getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_RECORD);
    }

    public void onMediaProjectionResult(int resultCode, Intent data){
        // 判断投屏授权是否成功
        if(resultCode != RESULT_OK){
            // On refusal, DeviceCommunication receives a null projection, a density of 0 and
            // ERROR_MIRROR_NOT_PERMISSION.
            onActivityActionComplete(null,0,DeviceCommunication.ERROR_MIRROR_NOT_PERMISSION);
            return;
        }
        // 获取屏幕参数
        DisplayMetrics metrics = new DisplayMetrics();
        // The density of the default display is read here and sent along with the projection.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // 申请MediaProjection
        MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        // 成功或失败回传
        onActivityActionComplete(mediaProjection,metrics.densityDpi,null);
    }

    public void onActivityActionComplete(MediaProjection mediaProjection, Integer densityDpi, String errorCode){
        // Both outcomes go through this one call, so DeviceCommunication gets exactly one result
        // before the screen closes.
        DeviceCommunication.getInstance().onMediaProjectionRequested(mediaProjection,densityDpi,errorCode);
        finish();
    }
}
