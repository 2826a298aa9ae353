/*
 * Extends the library's mirroring service with app behavior. On create it registers the
 * FloatingWindow listener, adds a USB device filter and, from Android O, runs in the foreground
 * with a notification. When mirroring starts successfully, it opens the overlay once and, in
 * accessory mode with audio enabled, saves and mutes the music stream. It restores that volume
 * when mirroring stops. A USB disconnect or a STOP command closes all activities, and a disconnect
 * also stops the service.
 */
package com.eldevan.application.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.eldevan.application.R;
import com.eldevan.application.floating.FloatingWindow;
import com.eldevan.application.floating.RequestFloatingWindowActivity;
import com.eldevan.application.utils.ActivityUtil;
import com.eldevan.application.view.TipsDialog;
import com.eldevan.usbmirror.UsbmirrorManager;

public class UsbmirrorService extends com.eldevan.usbmirror.UsbmirrorService {
    //音量
    protected int originalVolume = -1;
    //已打开浮窗
    protected boolean openedFloating = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before anything calls FloatingWindow.open, because the window uses the context
        // and listener stored here.
        registerFloating();

        //添加usb设备Vid Pid过滤器
        UsbmirrorManager.addDeviceFilter(0xabcd, 0x0002);

        // From Android O the service is made foreground using the notification from
        // UsbmirrorServiceNotification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            UsbmirrorServiceNotification usbmirrorServiceNotification = new UsbmirrorServiceNotification(this);
            Notification notification = usbmirrorServiceNotification.buildNotification();
            startForeground(UsbmirrorServiceNotification.NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onDestroy() {
        // The overlay window was added with this service as its context.
        FloatingWindow.getInstance().close();
        super.onDestroy();
    }

    /**
     * 已插入accessory模式Usb设备
     */
    @Override
    public void onUsbAttached() {
        super.onUsbAttached();
    }

    /**
     * 已拔除accessory模式Usb设备
     */
    @Override
    public void onUsbDisconnected() {
        super.onUsbDisconnected();

        // Stopping the service leads to onDestroy, which closes the overlay.
        stopService(new Intent(this, UsbmirrorService.class));
        ActivityUtil.removeALLActivity();
    }

    /**
     * 手机端镜像连接是否已成功打开
     * @param isSuccess               是否成功；true表示成功；false表示失败，此时errorCode有值
     * @param errorCode               详细错误码，只有在isSuccess为false时才有值
     */
    @Override
    public void onMirrorStarted(Boolean isSuccess, String errorCode) {
        super.onMirrorStarted(isSuccess, errorCode);

        if (isSuccess){
            if (!openedFloating){
                FloatingWindow.getInstance().open();
                openedFloating = true;
            }

            // Saves the current music volume, then sets it to 0; flags 0 means no volume UI or
            // sound is shown.
            if (UsbmirrorManager.isAccessory() && UsbmirrorManager.getAudioEnabled() == 1) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
        }
    }

    @Override
    public void onMirrorStopped() {
        super.onMirrorStopped();

        if (originalVolume >= 0){
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            originalVolume = -1;
        }
    }

    /**
     * 设备Command
     * @param type                    类型
     * @param buffer                  数据
     */
    @Override
    public void onDeviceCommand(String type, byte[] buffer) {
        super.onDeviceCommand(type, buffer);

        // Only "STOP" is handled here; every other type is left to the superclass call above.
        switch (type){
            case "STOP":
                ActivityUtil.removeALLActivity();
                break;
        }
    }

    /**
     * 注册浮窗监听器
     */
    protected void registerFloating(){
        FloatingWindow.getInstance().init(this, new FloatingWindow.FloatingWindowListener() {
            @Override
            public void onOpened(Boolean isSuccess, String errorCode) {
                onFloatingWindowOpened(isSuccess, errorCode);
            }

            @Override
            public void onShowRequestConfirm(Context ctx, RequestFloatingWindowActivity.RequestConfirmListener listener) {
                // The dialog is built on ctx, the request activity's context, and its buttons
                // forward to that activity's listener, which either opens settings or reports the
                // denial.
                TipsDialog.simple(ctx, getString(R.string.tips_permission_float), new TipsDialog.Callback() {
                    //确认
                    @Override
                    public void onClick() {
                        listener.onConfirm();
                    }

                    //取消
                    @Override
                    public void onCancel(){
                        listener.onCancel();
                    }
                });
            }
        });
    }
}
