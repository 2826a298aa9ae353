/*
 * Connects an attached USB device to on-screen mirroring. It runs a handshake that stores the
 * device's reported settings, starts and stops the video and audio capture threads, sends setting
 * changes and firmware data over USB, and reports each step to a single listener. The singleton
 * holds the shared state, and init must run before open so that USB callbacks reach this instance.
 * Opening USB sends an SETR request, and the SETV reply is parsed into DeviceBean before the
 * listener's onOpened fires. Starting mirroring asks for a media projection, and capture begins
 * once onMediaProjectionRequested receives a granted one.
 */
package com.eldevan.usbmirror.device;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.eldevan.usbmirror.activity.RequestMediaProjectionActivity;
import com.eldevan.usbmirror.bean.DeviceBean;
import com.eldevan.usbmirror.bean.MirrorBean;
import com.eldevan.usbmirror.mirror.AudioRecorderThread;
import com.eldevan.usbmirror.mirror.VideoRecorderThread;
import com.eldevan.usbmirror.usb.UsbCommunication;
import com.eldevan.usbmirror.utils.DisplayUtil;
import com.eldevan.usbmirror.utils.LogUtil;
import com.eldevan.usbmirror.utils.MessageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DeviceCommunication {
    /**
     * Created lazily by getInstance; the USB callbacks registered in init dereference this field
     * rather than a captured reference.
     */
    protected static volatile DeviceCommunication instance;

    public static final String ERROR_DEVICE_NOT_READY = "ERROR_DEVICE_NOT_READY";
    public static final String ERROR_DEVICE_REQUEST_INFO = "ERROR_DEVICE_REQUEST_INFO";
    public static final String ERROR_MIRROR_NOT_PERMISSION = "ERROR_MIRROR_NOT_PERMISSION";

    protected DeviceCommunicationListener eventListener;

    protected Context mContext;

    /**
     * Set to true only after a SETV reply parses cleanly, and cleared when USB closes. It blocks
     * startMirror before the handshake and decides whether opening USB triggers a new handshake.
     */
    protected boolean isInfoRequested = false;
    /**
     * stop does not clear this, so restart can reuse the projection without asking the user again.
     */
    protected MediaProjection mMediaProjection;
    protected Integer mDensityDpi;
    /**
     * Bound to the main looper, so refresh shows its toast on the UI thread whichever thread calls
     * it.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    protected VideoRecorderThread mVideoRecorderThread;
    protected AudioRecorderThread mAudioRecorderThread;

    public static DeviceCommunication getInstance() {
        if (instance == null) {
            instance = new DeviceCommunication();
        }
        return instance;
    }

    /**
     * Must be called before open: it stores the context and listener and registers the USB
     * callbacks that forward into this class.
     */
    public void init(Context ctx, DeviceCommunicationListener callback) {
        this.mContext = ctx;
        this.eventListener = callback;

        UsbCommunication.getInstance().init(ctx, new UsbCommunication.UsbCommunicationCallback() {
            @Override
            public void onOpened(boolean isSuccess, String errorCode) {
                // isSuccess is not forwarded; onUsbOpened treats a null errorCode as success.
                DeviceCommunication.instance.onUsbOpened(errorCode);
            }

            @Override
            public void onClosed() {
                DeviceCommunication.instance.onUsbClosed();
            }

            @Override
            public void onReceived(byte[] buffer) {
                DeviceCommunication.instance.onUsbReceived(buffer);
            }
        });
    }

    // Media Projection 请求
    private void requestMediaProjection() {
        Intent intent = new Intent(mContext, RequestMediaProjectionActivity.class);
        // Android requires a new task when an activity is started from a context that is not an
        // Activity, which mContext may be.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.mContext.startActivity(intent);
    }

    /**
     * setr接口用于向设备发起请求获取设备信息
     */
    private void sendRequestInfo() {
        // The request payload is four zero bytes; the device's answer arrives through
        // onUsbReceived as SETV.
        byte[] message = MessageUtil.getSendByte(MessageUtil.Type.SETR, new byte[] { 0x0, 0x0, 0x0, 0x0 });
        UsbCommunication.getInstance().send(message);
    }

    /**
     * Parses the SETV handshake reply. The first 4 bytes hold the declared length. Ints sit at
     * offsets 16, 20 and 24, a 32-byte product string at 28, the version at 60 and a 256-byte URL
     * at 64, so the base layout ends at offset 319. Any failure reports ERROR_DEVICE_REQUEST_INFO
     * through onInfoRequested.
     */
    private void receiveRequestInfo(byte[] bytes) {
        // Fewer than 4 bytes cannot even hold the length field.
        if (bytes.length < 4) {
            onInfoRequested(ERROR_DEVICE_REQUEST_INFO);
            return;
        }

        byte[] bytes4 = new byte[4];
        byte[] bytes32 = new byte[32];
        byte[] bytes256 = new byte[256];
        System.arraycopy(bytes, 0, bytes4, 0, bytes4.length);
        int iLength = MessageUtil.byteArrayToInt(bytes4);
        MessageUtil.Type messageType = MessageUtil.getMessageType(bytes);

        // Both the declared length and the received buffer must cover the 320-byte base layout
        // before any fixed offset is read.
        if (messageType != MessageUtil.Type.SETV || iLength < 320 || bytes.length < 320) {
            onInfoRequested(ERROR_DEVICE_REQUEST_INFO);
            return;
        }

        System.arraycopy(bytes, 16, bytes4, 0, bytes4.length);
        int mirrorType = MessageUtil.byteArrayToInt(bytes4);

        System.arraycopy(bytes, 20, bytes4, 0, bytes4.length);
        int mirrorResolution = MessageUtil.byteArrayToInt(bytes4);

        System.arraycopy(bytes, 24, bytes4, 0, bytes4.length);
        int audioEnable = MessageUtil.byteArrayToInt(bytes4);

        System.arraycopy(bytes, 28, bytes32, 0, bytes32.length);
        String product = MessageUtil.byteToStr(bytes32);

        System.arraycopy(bytes, 60, bytes4, 0, bytes4.length);
        // The version string is the decimal text of the long that byteArrayToLong builds from
        // these 4 bytes.
        long version_long = MessageUtil.byteArrayToLong(bytes4, true);
        String version = String.valueOf(version_long);

        System.arraycopy(bytes, 64, bytes256, 0, bytes256.length);
        String jsonUrl = MessageUtil.byteToStr(bytes256);

        int verticalMode = 0;
        int verticalAutoRevolve = 0;
        // 适配新版本协议,若报文长度超过原本的字节解析长度,则进行新版本多出来的数据进行解析
        if (iLength > 320 && bytes.length >= 324) {
            System.arraycopy(bytes, 320, bytes4, 0, bytes4.length);
            verticalMode = MessageUtil.byteArrayToInt(bytes4);
        }

        // Each extension field is read only when the declared length passes its start and the
        // buffer holds all 4 bytes. For example, with iLength 328 and a 332-byte buffer,
        // verticalMode and verticalAutoRevolve are read, but fullMode stays 0 because 328 is not
        // greater than 328.
        if (iLength > 324 && bytes.length >= 328) {
            System.arraycopy(bytes, 324, bytes4, 0, bytes4.length);
            verticalAutoRevolve = MessageUtil.byteArrayToInt(bytes4);
        }

        int fullMode = 0;
        if (iLength > 328 && bytes.length >= 332) {
            System.arraycopy(bytes, 328, bytes4, 0, bytes4.length);
            fullMode = MessageUtil.byteArrayToInt(bytes4);
        }

        // DeviceBean is filled before the flag flips and the listener is told, so a listener
        // reacting to onOpened reads the new values.
        DeviceBean.setMirrorType(mirrorType);
        DeviceBean.setMirrorResolution(mirrorResolution);
        DeviceBean.setAudioEnabled(audioEnable);
        DeviceBean.setProduct(product);
        DeviceBean.setVersion(version);
        DeviceBean.setJsonUrl(jsonUrl.trim());
        DeviceBean.setVerticalMode(verticalMode);
        DeviceBean.setVerticalAutoRevolve(verticalAutoRevolve);
        DeviceBean.setFullMode(fullMode);

        // Set before reporting, so a listener that calls start from onOpened passes the
        // isInfoRequested check.
        isInfoRequested = true;
        onInfoRequested(null);
    }

    /**
     * Sends an SINF message holding orientation, width, height, real width and real height in that
     * order. It returns silently when USB is not open.
     */
    private void sendDisplayInfo(MirrorBean mirrorInfo) {
        UsbCommunication usbCommunication = UsbCommunication.getInstance();

        if (!usbCommunication.isOpened()) {
            return;
        }

        int orientation = mirrorInfo.getOrientation();
        byte[] bytes_orientation = MessageUtil.int2BytesArray(orientation);

        int width = mirrorInfo.getWidth();
        byte[] bytes_width = MessageUtil.int2BytesArray(width);

        int height = mirrorInfo.getHeight();
        byte[] bytes_height = MessageUtil.int2BytesArray(height);

        int width_real = mirrorInfo.getRealWidth();
        byte[] bytes_width_real = MessageUtil.int2BytesArray(width_real);

        int height_real = mirrorInfo.getRealHeight();
        byte[] bytes_height_real = MessageUtil.int2BytesArray(height_real);

        byte[] combined = new byte[bytes_orientation.length + bytes_width.length + bytes_height.length + bytes_width_real.length + bytes_height_real.length];
        int offset = 0;
        System.arraycopy(bytes_orientation, 0, combined, offset, bytes_orientation.length);
        offset += bytes_orientation.length;
        System.arraycopy(bytes_width, 0, combined, offset, bytes_width.length);
        offset += bytes_width.length;
        System.arraycopy(bytes_height, 0, combined, offset, bytes_height.length);
        offset += bytes_height.length;
        System.arraycopy(bytes_width_real, 0, combined, offset, bytes_width_real.length);
        offset += bytes_width_real.length;
        System.arraycopy(bytes_height_real, 0, combined, offset, bytes_height_real.length);

        byte[] message = MessageUtil.getSendByte(MessageUtil.Type.SINF, combined);
        usbCommunication.send(message);
    }

    /**
     * isSender true reuses a held projection, otherwise a new one is requested. isReportSuccess
     * controls whether onStarted fires, and isRestartAudio controls whether a running audio thread
     * is replaced. start passes (false, true, true), restart passes (true, false, false) and
     * onMediaProjectionRequested passes (true, true, true).
     */
    private void startMirror(boolean isSender, boolean isReportSuccess, boolean isRestartAudio) {
        // Before the handshake finishes, the call fails with ERROR_DEVICE_NOT_READY and no
        // projection is requested.
        if (!isInfoRequested) {
            onMirrorStarted(ERROR_DEVICE_NOT_READY);
            return;
        }

        if (mMediaProjection != null && isSender) {
            boolean ifAudio = DeviceBean.getAudioEnabled() == 1;
            MirrorBean mirrorInfo = DisplayUtil.getOutConfig(mContext);

            // 若处于竖屏，需交换宽高才能以横过模式传输
            boolean isLand = DisplayUtil.getScreenOrientation(mContext) == Configuration.ORIENTATION_PORTRAIT;
            if (isLand) {
                mirrorInfo.exchangeWidthHeight();
            }

            // The device receives the same width and height that the new video thread is built
            // with, after any portrait swap.
            sendDisplayInfo(mirrorInfo);

            // The previous video thread is stopped and interrupted before it is replaced, so at
            // most one video recorder is started from here.
            if (mVideoRecorderThread != null) {
                mVideoRecorderThread.stopRecorder();
                mVideoRecorderThread.interrupt();
            }

            mVideoRecorderThread = new VideoRecorderThread(mMediaProjection, mirrorInfo.getWidth(), mirrorInfo.getHeight(), mDensityDpi);
            mVideoRecorderThread.start();

            // Audio is captured only when the handshake reported audioEnabled as exactly 1 and USB
            // is in accessory mode.
            if (ifAudio && UsbCommunication.getInstance().isAccessory()) {
                // With isRestartAudio false, a running audio thread is kept, and a new one is
                // created only if none exists.
                if (isRestartAudio && mAudioRecorderThread != null) {
                    mAudioRecorderThread.stopRecorder();
                    mAudioRecorderThread.interrupt();
                    mAudioRecorderThread = null;
                }

                if (mAudioRecorderThread == null) {
                    mAudioRecorderThread = new AudioRecorderThread(mMediaProjection);
                    mAudioRecorderThread.start();
                }
            }

            if (isReportSuccess) {
                onMirrorStarted(null);
            }

        } else {
            // Reached when no projection is held or when isSender is false; capture then starts
            // later in onMediaProjectionRequested.
            requestMediaProjection();
        }
    }

    // ============================ 接受USB事件 =================================

    public void onUsbOpened(String errorCode) {
        // An open error is reported at once. A first open with no handshake yet delays onOpened
        // until the SETV reply is handled, while an open with info already held reports success
        // immediately.
        if (errorCode != null) {
            onDeviceOpened(errorCode);
            return;
        }

        if (!isInfoRequested) {
            sendRequestInfo();
        } else {
            onDeviceOpened(null);
        }
    }

    public void onUsbClosed() {
        // stop fires onStopped first, so the listener always sees onStopped before onClosed; the
        // flag reset forces a new handshake on the next open.
        stop();

        isInfoRequested = false;
        onDeviceClosed();
    }

    public void onUsbReceived(byte[] buffer) {
        // SETV, SETC, SETF and STOP are handled here. Every message, handled or not, is then
        // passed to the listener's onCommand after any handler has run.
        MessageUtil.Type type = MessageUtil.getMessageType(buffer);
        switch (type) {
            case SETV:
                receiveRequestInfo(buffer);
                break;
            case SETC:
                onCommandSETC(buffer);
                break;
            case SETF:
                onCommandSETF(buffer);
                break;
            case STOP:
                onCommandSTOP(buffer);
                break;
        }

        if(this.eventListener != null) {
            this.eventListener.onCommand(type.getTypeName(), buffer);
        }
    }

    public void onInfoRequested(String errorCode) {
        LogUtil.info("Device", "设备握手完成,错误码:" + errorCode);
        // Every handshake outcome, success or ERROR_DEVICE_REQUEST_INFO, ends up as the listener's
        // onOpened.
        onDeviceOpened(errorCode);
    }

    public void onMediaProjectionRequested(MediaProjection mediaProjection, Integer densityDpi, String errorCode) {
        LogUtil.info("Device", "获取录屏成功,错误码:" + errorCode);
        // A granted projection and its density are stored for later restarts, and mirroring starts
        // with success reported. A null projection turns the given errorCode into an onStarted
        // failure.
        if (mediaProjection != null) {
            mMediaProjection = mediaProjection;
            mDensityDpi = densityDpi;
            startMirror(true, true, true);
        } else {
            onMirrorStarted(errorCode);
        }
    }

    // ============================ 监听器回调 =================================

    public void onDeviceOpened(String errorCode) {
        LogUtil.info("Device", "设备打开完成,错误码:" + errorCode);

        // Success is inferred only from a null errorCode; any non-null code, even an empty one,
        // counts as failure.
        boolean isSuccess = true;
        if (errorCode != null) {
            isSuccess = false;
        }

        if(this.eventListener != null) {
            this.eventListener.onOpened(isSuccess, errorCode);
        }
    }

    public void onDeviceClosed() {
        if(this.eventListener != null) {
            this.eventListener.onClosed();
        }
    }

    public void onMirrorStarted(String errorCode) {
        LogUtil.info("Device", "设备同屏完成,错误码:" + errorCode);

        boolean isSuccess = true;
        if (errorCode != null) {
            isSuccess = false;
        }

        if(this.eventListener != null) {
            this.eventListener.onStarted(isSuccess, errorCode);
        }
    }

    public void onMirrorStopped() {
        if(this.eventListener != null) {
            this.eventListener.onStopped();
        }
    }

    // ============================ 基础接口 =================================

    /**
     * 连接设备
     */
    public void open() {
        // Only starts the USB open; the outcome reaches the listener through onUsbOpened and, on
        // first open, the handshake.
        UsbCommunication.getInstance().open();
    }

    /**
     * 断开设备
     */
    public void close() {
        UsbCommunication.getInstance().close();
    }

    /**
     * 重新连接设备
     */
    public void reopen() {
        UsbCommunication.getInstance().reopen();
    }

    /**
     * 启动同屏
     */
    public void start() {
        // Because isSender is false, this always asks for a new projection after the handshake,
        // even when one is already held.
        startMirror(false, true, true);
    }

    /**
     * 停止同屏
     */
    public void stop() {
        // The projection is kept so restart can reuse it; onMirrorStopped fires even when no
        // thread was running.
        if (mVideoRecorderThread != null) {
            mVideoRecorderThread.stopRecorder();
            mVideoRecorderThread.interrupt();
            mVideoRecorderThread = null;
        }

        if (mAudioRecorderThread != null) {
            mAudioRecorderThread.stopRecorder();
            mAudioRecorderThread.interrupt();
            mAudioRecorderThread = null;
        }

        onMirrorStopped();
    }

    /**
     * 重新启动
     */
    public void restart() {
        // Reuses the held projection without reporting success and keeps a running audio thread.
        // If no projection exists yet, it falls back to requesting one.
        startMirror(true, false, false);
    }

    /**
     * 刷新界面
     */
    public void refresh() {
        // Shows a short toast on the main thread. Its view is made fully transparent when the
        // toast has one, so it is not visible.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(mContext, "Refresh", Toast.LENGTH_SHORT);
                // A text toast has no view of its own for apps that target API 30 and up.
                if (toast.getView() != null) {
                    toast.getView().setAlpha(0f);
                }
                toast.show();
            }
        });
    }

    /**
     * 设备是否处于连接状态
     * @return         连接状态
     */
    public boolean isOpened() {
        return UsbCommunication.getInstance().isOpened();
    }

    /**
     * 设备是否处于同屏状态
     * @return         同屏状态
     */
    public boolean isStarted() {
        // Only the video thread counts; a live audio thread alone does not make this true.
        return mVideoRecorderThread != null && mVideoRecorderThread.isAlive();
    }

    /**
     * 是否处于Accessory模式
     * @return         Accessory模式状态
     */
    public boolean isAccessory() {
        return UsbCommunication.getInstance().isAccessory();
    }

    // ============================ 功能接口 =================================

    public boolean setSetting(Map<String, Integer> data) {
        // Builds an SETS payload of four 4-byte values: resolution, vertical mode, auto revolve
        // and full mode. Keys missing from data fall back to the DeviceBean values, so changing
        // one setting resends the others. For example, {"VerticalMode":2} with stored values 1, 0
        // and 1 gives 00000001 00000002 00000000 00000001. Nothing is sent when USB is closed.
        UsbCommunication usbCommunication = UsbCommunication.getInstance();

        if (!usbCommunication.isOpened()) {
            return false;
        }

        int mirrorResolution = 0;
        if(data.get("MirrorResolution") != null) {
            mirrorResolution = data.get("MirrorResolution");
        } else {
            mirrorResolution = DeviceBean.getMirrorResolution();
        }

        byte[] bytes_mirrorResolution;
        // Accepted ranges are 0–3 for resolution and vertical mode, and 0–1 for auto revolve and
        // full mode. Any other value returns false before anything is sent.
        switch (mirrorResolution) {
            case 0:
                bytes_mirrorResolution = new byte[] {0x0, 0x0, 0x0, 0x0}; break;
            case 1:
                bytes_mirrorResolution = new byte[] {0x0, 0x0, 0x0, 0x1}; break;
            case 2:
                bytes_mirrorResolution = new byte[] {0x0, 0x0, 0x0, 0x2}; break;
            case 3:
                bytes_mirrorResolution = new byte[] {0x0, 0x0, 0x0, 0x3}; break;
            default:
                return false;
        }

        int verticalMode = 0;
        if(data.get("VerticalMode") != null) {
            verticalMode = data.get("VerticalMode");
        } else {
            verticalMode = DeviceBean.getVerticalMode();
        }

        byte[] bytes_verticalMode;
        switch (verticalMode) {
            case 0:
                bytes_verticalMode = new byte[] {0x0, 0x0, 0x0, 0x0}; break;
            case 1:
                bytes_verticalMode = new byte[] {0x0, 0x0, 0x0, 0x1}; break;
            case 2:
                bytes_verticalMode = new byte[] {0x0, 0x0, 0x0, 0x2}; break;
            case 3:
                bytes_verticalMode = new byte[] {0x0, 0x0, 0x0, 0x3}; break;
            default:
                return false;
        }

        int verticalAutoRevolve = 0;
        if(data.get("VerticalAutoRevolve") != null) {
            verticalAutoRevolve = data.get("VerticalAutoRevolve");
        } else {
            verticalAutoRevolve = DeviceBean.getVerticalAutoRevolve();
        }

        byte[] bytes_verticalAutoRevolve;
        switch (verticalAutoRevolve) {
            case 0:
                bytes_verticalAutoRevolve = new byte[] {0x0, 0x0, 0x0, 0x0}; break;
            case 1:
                bytes_verticalAutoRevolve = new byte[] {0x0, 0x0, 0x0, 0x1}; break;
            default:
                return false;
        }

        int fullMode = 0;
        if(data.get("FullMode") != null) {
            fullMode = data.get("FullMode");
        } else {
            fullMode = DeviceBean.getFullMode();
        }

        byte[] bytes_fullMode;
        switch (fullMode) {
            case 0:
                bytes_fullMode = new byte[] {0x0, 0x0, 0x0, 0x0}; break;
            case 1:
                bytes_fullMode = new byte[] {0x0, 0x0, 0x0, 0x1}; break;
            default:
                return false;
        }

        byte[] combined = new byte[bytes_mirrorResolution.length + bytes_verticalMode.length + bytes_verticalAutoRevolve.length + bytes_fullMode.length];
        int offset = 0;
        System.arraycopy(bytes_mirrorResolution, 0, combined, offset, bytes_mirrorResolution.length);
        offset += bytes_mirrorResolution.length;
        System.arraycopy(bytes_verticalMode, 0, combined, offset, bytes_verticalMode.length);
        offset += bytes_verticalMode.length;
        System.arraycopy(bytes_verticalAutoRevolve, 0, combined, offset, bytes_verticalAutoRevolve.length);
        offset += bytes_verticalAutoRevolve.length;
        System.arraycopy(bytes_fullMode, 0, combined, offset, bytes_fullMode.length);

        byte[] message = MessageUtil.getSendByte(MessageUtil.Type.SETS, combined);
        boolean isSend = usbCommunication.send(message);
        // DeviceBean is updated only when send reports success, so a failed send leaves the last
        // successfully sent values cached.
        if (isSend) {
            DeviceBean.setMirrorResolution(mirrorResolution);
            DeviceBean.setVerticalMode(verticalMode);
            DeviceBean.setVerticalAutoRevolve(verticalAutoRevolve);
            DeviceBean.setFullMode(fullMode);
            return true;
        } else {
            return false;
        }
    }

    // 升级设备固件,path为外部存储目录下的固件文件路径
    public boolean updateFWByFile(String path, int len) {

        // Mirroring is stopped first. An UPGI message carrying the caller's len is sent, and then
        // the file is streamed as UPG messages. len is not checked against the file size, and send
        // results are ignored. Only an exception, such as a missing file, returns false, and by
        // then UPGI has already been sent.
        stop();

        byte[] messageUPGI = MessageUtil.getSendByte(MessageUtil.Type.UPGI, MessageUtil.int2BytesArray(len));
        UsbCommunication.getInstance().send(messageUPGI);

        File fw = new File(Environment.getExternalStorageDirectory(), path);    //创建一个文件对象，用来存放文件路径
        try (FileInputStream fws = new FileInputStream(fw)) {    //创建一个字节输入对象，输入的是文件

            // Each UPG message carries the bytes of one read into this 16368-byte buffer.
            byte[] buf = new byte[16368];
            int read;
            // For a 40000-byte file read in full buffers, this sends chunks of 16368, 16368 and
            // 7264 bytes, but a read may return fewer bytes than the buffer holds.
            while ((read = fws.read(buf)) != -1) {
                // Copying only read bytes keeps leftover data from an earlier read out of the
                // last, shorter chunk.
                byte[] messageUPG = MessageUtil.getSendByte(MessageUtil.Type.UPG, Arrays.copyOf(buf, read));
                UsbCommunication.getInstance().send(messageUPG);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // 设置分辨率
    public boolean setMirrorResolution(int type) {
        // Sends only the resolution change through setSetting and calls refresh only when the send
        // succeeded.
        Map<String, Integer> data = new HashMap<>();
        data.put("MirrorResolution", type);

        if(setSetting(data)) {
            refresh();

            return true;
        }

        return false;
    }

    // 设置是否启用竖屏模式
    public boolean setVerticalMode(int enabled) {
        // Same pattern as setMirrorResolution, for the vertical mode key, which accepts 0–3.
        Map<String, Integer> data = new HashMap<>();
        data.put("VerticalMode", enabled);

        if(setSetting(data)) {
            refresh();

            return true;
        }

        return false;
    }

    // 设置竖屏模式是否自动旋转
    public boolean setVerticalAutoRevolve(int value) {
        // Same pattern, for auto revolve, which accepts only 0 or 1.
        Map<String, Integer> data = new HashMap<>();
        data.put("VerticalAutoRevolve", value);

        if(setSetting(data)) {
            refresh();

            return true;
        }

        return false;
    }

    // 设置竖屏模式是否全屏播放
    public boolean setFullMode(int enabled) {
        // Same pattern, for full mode, which accepts only 0 or 1.
        Map<String, Integer> data = new HashMap<>();
        data.put("FullMode", enabled);

        if(setSetting(data)) {
            refresh();

            return true;
        }

        return false;
    }

    // ============================ 收发USB命令 =================================

    public void onCommandSETC(byte[] bytes) {
        // The int at offset 16 becomes the vertical mode. A message shorter than 20 bytes still
        // calls setVerticalMode with 0.
        byte[] bytes4 = new byte[4];
        int rotation_enabled = 0;

        if (bytes.length >= 20) {
            System.arraycopy(bytes, 16, bytes4, 0, bytes4.length);
            rotation_enabled = MessageUtil.byteArrayToInt(bytes4);
        }

        setVerticalMode(rotation_enabled);
    }

    /**
     * Each field is applied only if present, so a 24-byte message can send two separate SETS
     * messages and refresh twice.
     */
    public void onCommandSETF(byte[] bytes) {
        byte[] bytes4 = new byte[4];

        if (bytes.length >= 20) {
            System.arraycopy(bytes, 16, bytes4, 0, bytes4.length);
            int verticalAutoRevolve = MessageUtil.byteArrayToInt(bytes4);
            setVerticalAutoRevolve(verticalAutoRevolve);
        }

        if (bytes.length >= 24) {
            System.arraycopy(bytes, 20, bytes4, 0, bytes4.length);
            int fullMode = MessageUtil.byteArrayToInt(bytes4);
            setFullMode(fullMode);
        }
    }

    /**
     * The payload is ignored; the message only closes the USB connection.
     */
    public void onCommandSTOP(byte[] bytes) {
        close();
    }

    /**
     * Receives every outcome from this class; isSuccess is true exactly when errorCode is null.
     */
    public interface DeviceCommunicationListener {
        void onOpened(Boolean isSuccess, String errorCode);
        void onClosed();
        void onCommand(String command, byte[] buffer);
        void onStarted(Boolean isSuccess, String errorCode);
        void onStopped();
    }
}
