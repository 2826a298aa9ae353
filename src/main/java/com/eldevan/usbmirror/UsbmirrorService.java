/*
 * Background service that drives mirroring from USB events. On creation it gives
 * DeviceCommunication a listener, then registers a receiver for attach, detach and
 * configuration-change broadcasts. An attach opens the device, a detach closes it and a
 * configuration change restarts mirroring. The listener chains a successful open into a start. It
 * also turns each open, close, start and stop event into one of the ACTION_USBMIRROR broadcasts,
 * so other components can follow the state. Each start command checks again for a USB device or
 * accessory that is present but not yet opened.
 */
package com.eldevan.usbmirror;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import com.eldevan.usbmirror.device.DeviceCommunication;
import com.eldevan.usbmirror.usb.UsbCommunication;
import com.eldevan.usbmirror.utils.LogUtil;

import java.util.Objects;

public class UsbmirrorService extends Service {

    /**
     * These actions are sent with no extras, so receivers learn which event happened but not
     * whether it succeeded or which error code it carried.
     */
    public static final String ACTION_USBMIRROR_CLOSED = "ACTION_USBMIRROR_CLOSED";
    public static final String ACTION_USBMIRROR_OPENED = "ACTION_USBMIRROR_OPENED";
    public static final String ACTION_USBMIRROR_STARTED = "ACTION_USBMIRROR_STARTED";
    public static final String ACTION_USBMIRROR_STOPPED = "ACTION_USBMIRROR_STOPPED";
    public static final String ACTION_USBMIRROR_INVALID = "ACTION_USBMIRROR_INVALID";

    protected BroadcastReceiver mReceiver = null;

    public IBinder onBind(Intent intent) {
        return null;
    }
    public void onCreate() {
        super.onCreate();
        // The listener is set before the receiver is registered, so no attach broadcast can call
        // open before DeviceCommunication has its context and callback.
        registerDevice();
        registerReceiver();
    }
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before registerReceiver has set the field.
        if(mReceiver!=null){
            unregisterReceiver(mReceiver);
        }
    }
    public int onStartCommand(Intent intent, int flag, int startId) {
        int retVal = super.onStartCommand(intent, flag, startId);
        UsbDevice device = UsbCommunication.getInstance().getUsbDevice();
        UsbAccessory accessory = UsbCommunication.getInstance().getUsbAccessory();
        // Opens only when nothing is open yet and UsbCommunication already holds a device or
        // accessory, so a known device is opened without waiting for an attach broadcast. In every
        // other case, including a device that is already open, INVALID is broadcast.
        if(!UsbCommunication.getInstance().isOpened() && (device!=null || accessory!=null)){
            onUsbAttached();
        }else{
            sendBroadcast(new Intent(ACTION_USBMIRROR_INVALID));//-USB配件不存在
        }
        return retVal;
    }
    //-注册USB广播
    protected void registerReceiver(){
        mReceiver = new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                // This locks the receiver object itself, so overlapping onReceive calls on this
                // receiver run one at a time.
                synchronized(this){
                    switch(intent.getAction()){
                        case UsbManager.ACTION_USB_DEVICE_ATTACHED://-USB设备插入
                        case UsbManager.ACTION_USB_ACCESSORY_ATTACHED://-USB配件插入
                            onUsbAttached();
                            break;
                        case UsbManager.ACTION_USB_DEVICE_DETACHED://-USB设备拔出
                        case UsbManager.ACTION_USB_ACCESSORY_DETACHED://-USB配件拔出
                            onUsbDisconnected();
                            break;
                        case Intent.ACTION_CONFIGURATION_CHANGED://-配置变化（如屏幕旋转）
                            // A configuration change restarts mirroring only; the USB connection
                            // is neither closed nor reopened here.
                            DeviceCommunication.getInstance().restart();
                            break;
                    }

                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        registerReceiver(mReceiver, filter);
    }
    //-注入init接口，用于获得回调
    protected void registerDevice(){
        DeviceCommunication.getInstance().init(this, new DeviceCommunication.DeviceCommunicationListener() {
            @Override
            public void onOpened(Boolean isSuccess, String errorCode) {
                onDeviceOpened(isSuccess,errorCode);
            }
            @Override
            public void onClosed() {
                onDeviceClosed();
            }
            @Override
            public void onStarted(Boolean isSuccess, String errorCode) {
                onMirrorStarted(isSuccess,errorCode);
            }
            @Override
            public void onStopped() {
                onMirrorStopped();
            }
            @Override
            public void onCommand(String action, byte[] data) {
                onDeviceCommand(action, data);
            }
        });
    }
    //-USB被插入
    public void onUsbAttached(){
        LogUtil.warning("Service","USB配件插入");
        DeviceCommunication.getInstance().open();

    }
    //-USB拔出
    public void onUsbDisconnected(){
        LogUtil.warning("Service","USB配件拔出");
        DeviceCommunication.getInstance().close();
    }
    //-设备开启
    public void onDeviceOpened(Boolean isSuccess, String errorCode){
        LogUtil.warning("Service","设备打开:"+isSuccess+",错误码:"+errorCode);
        // Start is requested only on success, yet the OPENED broadcast below is sent either way;
        // receivers can check isOpened to learn the outcome.
        if(isSuccess){
            //-如果设备打开成功，启动同屏操作
            DeviceCommunication.getInstance().start();
        }
        // Objects.equals compares by value and accepts the null errorCode that comes with a
        // success.
        if(Objects.equals(errorCode, "ERROR_ACCESSORY_NOT_EXIST")){
            DeviceCommunication.getInstance().close();
        }
        sendBroadcast(new Intent(ACTION_USBMIRROR_OPENED));//-USB配件打开
    }
    //-设备关闭
    public void onDeviceClosed(){
        LogUtil.warning("Service","设备关闭");
        sendBroadcast(new Intent(ACTION_USBMIRROR_CLOSED));//-USB配件关闭
    }
    //-开始同屏
    public void onMirrorStarted(Boolean isSuccess, String errorCode){
        LogUtil.warning("Service","同屏开始:"+isSuccess+",错误码:"+errorCode);
        // Sent whether or not the start succeeded; the result and error code are only logged.
        sendBroadcast(new Intent(ACTION_USBMIRROR_STARTED));//-同屏已开启
    }
    //-关闭同屏
    public void onMirrorStopped(){
        LogUtil.warning("Service","同屏结束");
        sendBroadcast(new Intent(ACTION_USBMIRROR_STOPPED));//-同屏已停止
    }
    //-设备下发的命令
    public void onDeviceCommand(String action, byte[] data){

    }
    //-浮窗打开回调
    public void onFloatingWindowOpened(Boolean isSuccess, String errorCode){

    }

}
