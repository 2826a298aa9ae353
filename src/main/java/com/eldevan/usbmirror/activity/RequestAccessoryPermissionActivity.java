/*
 * Title-less screen that gets permission for the first attached USB accessory and reports the
 * outcome to UsbCommunication. It registers its receiver before asking, so the system's answer to
 * the permission request arrives at a listening receiver. If permission is already held, or no
 * accessory exists, it reports at once. Every path ends in onActivityActionComplete. That method
 * passes on either the accessory or an error code and finishes the screen, and onDestroy then
 * unregisters the receiver.
 */
package com.eldevan.usbmirror.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.Window;

import com.eldevan.usbmirror.usb.UsbCommunication;
import com.eldevan.usbmirror.utils.LogUtil;

public class RequestAccessoryPermissionActivity extends Activity {

    private BroadcastReceiver usbReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.info("USB","USB授权页面打开");
        // requestFeature must come before any content is set; no layout is set here, and the zero
        // transitions turn off the open and close animation.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(0, 0);
        // 注册接收广播
        registerReceiver();
        requestAccessory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    public void registerReceiver(){
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only the permission action is handled. ACCESSORY_DETACHED is in the filter but
                // matches no branch, so it does nothing.
                if ("com.teligen.aircraft.usb.accessory.permission.activity".equals(action)) {
                    synchronized (this) {
                        // 获取USB配件
                        UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                        // 判断USB配件是否存在
                        if(accessory == null) {
                            // The reply carries the accessory in EXTRA_ACCESSORY; without it, the
                            // result is reported as no USB present.
                            onActivityActionComplete(null,UsbCommunication.ERROR_USB_NOT_EXIST);
                            return;
                        }
                        // 判断是否得到USB使用权
                        boolean isPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false);
                        // EXTRA_PERMISSION_GRANTED defaults to false, so a reply that lacks it
                        // counts as refused.
                        if(isPermission){
                            onActivityActionComplete(accessory,null);
                        }else{
                            onActivityActionComplete(null,UsbCommunication.ERROR_USB_ACCESSORY_NOT_PERMISSION);
                        }
                    }
                }

            }
        };
        IntentFilter filter = new IntentFilter("com.teligen.aircraft.usb.accessory.permission.activity");
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        registerReceiver(usbReceiver, filter);
    }

    public void unregisterReceiver(){
        // The field is null only if registerReceiver never ran; otherwise the receiver is
        // unregistered here.
        if(usbReceiver!=null){
            unregisterReceiver(usbReceiver);
        }
    }
    
    public void requestAccessory(){
        // 获取USBManager
        UsbManager manager = (UsbManager)this.getSystemService(Context.USB_SERVICE);
        // 获取USB配件清单
        UsbAccessory[] accessories = manager.getAccessoryList();
        // 判断USB配件是否存在
        if (accessories == null || accessories.length == 0) {
            // getAccessoryList can return null when nothing is attached; an empty array is handled
            // the same way.
            onActivityActionComplete(null,UsbCommunication.ERROR_USB_NOT_EXIST);
            return;
        }
        // 获取USB配件
        UsbAccessory accessory = accessories[0];
        // 判断USB配件是否有操作权限
        if(manager.hasPermission(accessory)){
            // Only the first accessory in the list is used. If permission is already held, the
            // result is reported without the system dialog.
            onActivityActionComplete(accessory,null);
        }else{
            Intent intent = new Intent("com.teligen.aircraft.usb.accessory.permission.activity");
            // The action must match the filter registered above, and differs from UsbCommunication's
            // own so that only this screen hands the answer on. Request code 0 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The user's answer arrives later as a broadcast to usbReceiver, which then calls
            // onActivityActionComplete.
            manager.requestPermission(accessory, pendingIntent);
        }
    }

    public void onActivityActionComplete(UsbAccessory usbAccessory, String errorCode){
        LogUtil.info("USB","USB授权页面返回:"+errorCode);
        // 将结果传回给UsbCommunication
        if(usbAccessory!=null){
            // Exactly one UsbCommunication callback runs per result, chosen by whether an
            // accessory came back; the error code is ignored on success.
            UsbCommunication.getInstance().onAccessoryPermission(usbAccessory);
        }else{
            UsbCommunication.getInstance().onPermissionFail(errorCode);
        }
        // 关闭当前页面
        finish();
    }

}
