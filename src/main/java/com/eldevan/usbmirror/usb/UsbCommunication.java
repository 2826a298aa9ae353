/*
 * Holds one USB link to a peer, either as an accessory or as host to a device, and reports
 * opening, closing and incoming data to a single callback. init must run first: it fetches the
 * UsbManager and registers a receiver for the two permission broadcasts. open looks for a matching
 * accessory, then a matching device. It opens at once when permission is already held, and
 * otherwise asks the system and finishes in the receiver. A successful open stores the transport
 * and starts a reader thread that polls it and forwards each buffer to the callback.
 */
package com.eldevan.usbmirror.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.eldevan.usbmirror.bean.FilterBean;

import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;

public class UsbCommunication {

    /**
     * The reader thread closes the link through this field rather than through its own outer
     * object.
     */
    private static UsbCommunication instance = null;

    /**
     * Created on the first call and returned unchanged on every later one.
     */
    public static UsbCommunication getInstance() {
        if (instance == null) {
            instance = new UsbCommunication();
        }
        return instance;
    }

    private Context mContext;
    private UsbManager usbManager;
    /**
     * Non-null only between a successful open and close; isOpened, send and the reader thread all
     * test it.
     */
    private UsbCommunicationInterface usbInterface;
    private BroadcastReceiver usbReceiver;
    private UsbCommunicationThread readThread;
    private UsbCommunicationCallback eventCallback;
    /**
     * Set to MODE_DEVICE or MODE_ACCESSORY as soon as permission is available, even if the open
     * that follows fails.
     */
    private String mode;

    /**
     * Error codes handed to the callback's onOpened; success is signalled by a null code instead.
     */
    public static final String ERROR_USB_NOT_INIT = "ERROR_USB_NOT_INIT";
    public static final String ERROR_USB_NOT_EXIST = "ERROR_USB_NOT_EXIST";
    public static final String ERROR_USB_ACCESSORY_OPEN_FAIL = "ERROR_USB_ACCESSORY_OPEN_FAIL";
    public static final String ERROR_USB_DEVICE_OPEN_FAIL = "ERROR_USB_DEVICE_OPEN_FAIL";
    public static final String ERROR_USB_ACCESSORY_NOT_PERMISSION = "ERROR_USB_ACCESSORY_NOT_PERMISSION";
    public static final String ERROR_USB_DEVICE_NOT_PERMISSION = "ERROR_USB_DEVICE_NOT_PERMISSION";
    /**
     * Each action is set on the permission request intent and also listed in the receiver's
     * filter, so a change to one must be matched in the other.
     */
    public static final String ACTION_USB_ACCESSORY_PERMISSION = "com.teligen.aircraft.usb.accessory.permission";
    public static final String ACTION_USB_DEVICE_PERMISSION = "com.teligen.aircraft.usb.device.permission";
    public static final String MODE_DEVICE = "MODE_DEVICE";
    public static final String MODE_ACCESSORY = "MODE_ACCESSORY";

    /**
     * Without this call usbManager stays null and open reports ERROR_USB_NOT_INIT.
     */
    public void init(Context context, UsbCommunicationCallback callback) {
        mContext = context;
        eventCallback = callback;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        registerUsbReceiver();
    }

    private void registerUsbReceiver() {
        // Receives the system's answer to requestPermission and continues the open that openDevice
        // or openAccessory started.
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_DEVICE_PERMISSION.equals(action)) {
                    // This locks the receiver object, not the UsbCommunication instance that
                    // close() synchronizes on.
                    synchronized (this) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A missing granted flag counts as denial, as does a missing device extra.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && usbDevice != null) {
                            //user choose YES for requesting usb_communication
                            onDevicePermission(usbDevice);
                        } else {
                            onPermissionFail(ERROR_USB_DEVICE_NOT_PERMISSION);
                        }
                    }
                } else if (ACTION_USB_ACCESSORY_PERMISSION.equals(action)) {
                    synchronized (this) {
                        UsbAccessory usbAccessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && usbAccessory != null) {
                            //user choose YES for requesting usb_communication
                            onAccessoryPermission(usbAccessory);
                        } else {
                            onPermissionFail(ERROR_USB_ACCESSORY_NOT_PERMISSION);
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_USB_DEVICE_PERMISSION);
        filter.addAction(ACTION_USB_ACCESSORY_PERMISSION);
        mContext.registerReceiver(usbReceiver, filter);
    }

    /**
     * With permission already held the open completes synchronously on the caller's thread;
     * otherwise its result is reported later from the receiver.
     */
    private void openDevice(UsbDevice usbDevice) {
        if (usbManager.hasPermission(usbDevice)) {
            //usb有权限，可以直接打开
            onDevicePermission(usbDevice);
        } else {
            //usb没有权限，需要用户授权
            Intent intent = new Intent(ACTION_USB_DEVICE_PERMISSION);
            // The system adds the device and the granted flag to this broadcast, which the
            // receiver reads back.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            usbManager.requestPermission(usbDevice, pendingIntent);
        }
    }

    private void openAccessory(UsbAccessory usbAccessory) {
        if (usbManager.hasPermission(usbAccessory)) {
            //usb有权限，可以直接打开
            onAccessoryPermission(usbAccessory);
        } else {
            //usb没有权限，需要用户授权
            Intent intent = new Intent(ACTION_USB_ACCESSORY_PERMISSION);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            usbManager.requestPermission(usbAccessory, pendingIntent);
        }
    }

    /**
     * usbInterface is assigned before the reader starts because the reader's loop returns at once
     * while that field is null.
     */
    public void onDevicePermission(UsbDevice usbDevice) {
        mode = MODE_DEVICE;
        UsbCommunicationDevice usbCommunication = new UsbCommunicationDevice();
        boolean isSuccess = usbCommunication.init(mContext, usbDevice);
        if (isSuccess) {
            usbInterface = usbCommunication;
            readThread = new UsbCommunicationThread();
            readThread.start();
            onOpened(null);
        } else {
            onOpened(ERROR_USB_DEVICE_OPEN_FAIL);
        }
    }

    public void onAccessoryPermission(UsbAccessory usbAccessory) {
        mode = MODE_ACCESSORY;
        UsbCommunicationAccessory usbCommunication = new UsbCommunicationAccessory();
        boolean isSuccess = usbCommunication.init(mContext, usbAccessory);
        if (isSuccess) {
            usbInterface = usbCommunication;
            readThread = new UsbCommunicationThread();
            readThread.start();
            onOpened(null);
        } else {
            onOpened(ERROR_USB_ACCESSORY_OPEN_FAIL);
        }
    }

    public void onPermissionFail(String errorCode) {
        onOpened(errorCode);
    }

    /**
     * Success is derived from the code alone: onOpened(null) reports (true, null), and
     * onOpened(ERROR_USB_NOT_EXIST) reports (false, "ERROR_USB_NOT_EXIST"). With no callback set
     * the event is dropped.
     */
    public void onOpened(String errorCode) {
        if (eventCallback != null) {
            boolean isSuccess = (errorCode == null);
            eventCallback.onOpened(isSuccess, errorCode);//回调
        }
    }

    public void onClosed() {
        if (eventCallback != null) {
            eventCallback.onClosed();
        }
    }

    /**
     * Called from the reader thread, so the callback runs there, not on the thread that called
     * open.
     */
    public void onReceived(byte[] data) {
        if (eventCallback != null) {
            eventCallback.onReceived(data);
        }
    }

    public void open() {
        if (usbManager == null) {
            onOpened(ERROR_USB_NOT_INIT);
            return;
        }

        //先尝试获取accessory类型usb_communication，未找到再尝试获取device类型usb_communication
        UsbAccessory usbAccessory = getUsbAccessory();
        if (usbAccessory != null) {
            openAccessory(usbAccessory);
            return;
        }

        UsbDevice usbDevice = getUsbDevice();
        if (usbDevice != null) {
            openDevice(usbDevice);
            return;
        }
        // Neither a matching accessory nor a matching device is attached.
        onOpened(ERROR_USB_NOT_EXIST);
    }

    /**
     * The reader thread is stopped before the transport closes. onClosed fires only if the
     * connection was open on entry, so a second close() does not repeat it. The reader thread
     * closes through here too, so the two take turns.
     */
    public synchronized void close() {
        // Captured before teardown, because clearing usbInterface makes isOpened false.
        boolean oldIsOpened = isOpened();
        try {
            if (readThread != null) {
                // Clears the thread's flag and interrupts it without waiting for it to end, so it
                // may still be inside receive while the transport below closes.
                readThread.close();
                readThread = null;
            }
            if (usbInterface != null) {
                usbInterface.close();
                usbInterface = null;
            }
        } catch (Exception e) {
            // An exception is only logged; the callback step below still runs when the link was
            // open.
            e.printStackTrace();
        }
        if (oldIsOpened) {
            onClosed();
        }
    }

    /**
     * The old link's onClosed, if it was open, fires before the new open begins.
     */
    public void reopen() {
        close();
        open();
    }

    /**
     * True means the transport's send returned without throwing; its own boolean result is not
     * consulted.
     */
    public boolean send(byte[] data) {
        if (usbInterface == null) {
            return false;
        }
        try {
            usbInterface.send(data);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isOpened() {
        return usbInterface != null;
    }

    /**
     * mode is read only while open, so it is never dereferenced before a permission result has set
     * it.
     */
    public boolean isAccessory() {
        if (isOpened()) {
            return mode.equals(MODE_ACCESSORY);
        }
        return false;
    }

    /**
     * Returns the first device in the manager's map that passes the test; with several matches,
     * which one comes first follows the map's iteration order.
     */
    public UsbDevice getUsbDevice() {
        if (usbManager == null) {
            return null;
        }
        //获取连接的usb设备
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Collection<UsbDevice> values = deviceList.values();
        if (!values.isEmpty()) {
            for (UsbDevice usbDevice : values) {
                //查找厂商ID与产品ID
                int vendorId = usbDevice.getVendorId();
                int productId = usbDevice.getProductId();
                // && binds tighter than ||, so a device matches when both fixed ids are equal or
                // when FilterBean accepts its pair.
                if (vendorId == 1452 && productId == 4781 || FilterBean.checkDeviceFilter(vendorId, productId)) {
                    return usbDevice;
                }
            }
        }
        return null;
    }

    public UsbAccessory getUsbAccessory() {
        if (usbManager == null) {
            return null;
        }
        UsbAccessory[] accessoryList = usbManager.getAccessoryList();
        if (accessoryList != null) {
            for (UsbAccessory usbAccessory : accessoryList) {
                String model = usbAccessory.getModel();
                // Objects.equals tolerates a null model; the first accessory whose model passes
                // either test is used.
                if (Objects.equals(model, "elfcast") || FilterBean.checkAccessoryFilter(model)) {
                    return usbAccessory;
                }
            }
        }
        return null;
    }

    /**
     * errorCode is null exactly when isSuccess is true; onReceived is called on the reader thread.
     */
    public interface UsbCommunicationCallback {
        void onOpened(boolean isSuccess, String errorCode);

        void onClosed();

        void onReceived(byte[] data);
    }

    /**
     * Inner thread that reads the outer instance's current usbInterface on every pass, so clearing
     * that field in close() ends its loop.
     */
    public class UsbCommunicationThread extends Thread {
        boolean alive = true;

        UsbCommunicationThread() {
            this.setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            while (alive) {
                if (usbInterface == null) {
                    return;
                }
                try {
                    // A fresh 1024-byte buffer per pass, so an array already handed to the
                    // callback is not overwritten by the next read.
                    byte[] data = new byte[1024];
                    boolean isSuccess = usbInterface.receive(data);
                    if (isSuccess) {
                        onReceived(data);
                    } else {
                        // A false result, such as a bulk read that timed out, waits 500 ms before
                        // polling again. If close() interrupts this sleep, the
                        // InterruptedException reaches the catch below with alive already false,
                        // so the thread just returns.
                        sleep(500);
                    }
                } catch (Throwable e) {
                    // A failure of a live reader tears down the whole connection through the
                    // singleton and ends the thread. After close() (alive cleared first) the link
                    // is being closed or reopened already, so the thread only ends.
                    e.printStackTrace();
                    // Holding the same lock as close() means the alive check and the teardown
                    // cannot interleave with a close() running on another thread.
                    synchronized (UsbCommunication.this) {
                        if (alive) {
                            instance.close();
                        }
                    }

                    return;
                }
            }
        }

        public void close() {
            alive = false;
            this.interrupt();
        }
    }

}
