/*
 * Static entry point for the mirroring library. The get methods read stored settings and device
 * details from DeviceBean. The set methods and the open, close, start, stop and restart calls go
 * to the single DeviceCommunication instance, and the filter methods add USB matching rules to
 * FilterBean. Every public call is static, so callers need not hold the object that getInstance
 * returns. The documented order is init with a context and a listener first, then open; the
 * listener's methods report open, close, start and stop events.
 */
package com.eldevan.usbmirror;

import android.content.Context;

import com.eldevan.usbmirror.bean.DeviceBean;
import com.eldevan.usbmirror.bean.FilterBean;
import com.eldevan.usbmirror.device.DeviceCommunication;

public class UsbmirrorManager {

    /**
     * Created on the first getInstance call; every later call returns that same object.
     */
    protected static UsbmirrorManager instance = null;

    /**
     * 获取实例
     */
    public static UsbmirrorManager getInstance() {
        if(instance == null){
            instance = new UsbmirrorManager();
        }
        return instance;
    }
    /**
     * 获取配件音频开启状态
     */
    public static int getAudioEnabled(){
        return DeviceBean.getAudioEnabled();
    }
    /**
     * 获取镜像类型
     */
    public static int getMirrorType(){
        return DeviceBean.getMirrorType();
    }
    /**
     * 获取镜像分辨率
     */
    public static int getMirrorResolution(){
        return DeviceBean.getMirrorResolution();
    }
    /**
     * 获取竖屏模式
     */
    public static int getVerticalMode(){
        return DeviceBean.getVerticalMode();
    }
    /**
     * 获取竖屏模式自动旋转
     */
    public static int getVerticalAutoRevolve(){
        return DeviceBean.getVerticalAutoRevolve();
    }
    /**
     * 获取镜像全屏模式
     */
    public static int getFullMode(){
        return DeviceBean.getFullMode();
    }
    /**
     *获取产品标识
     * @return 产品型号
     */
    public static String getProduct(){
        return DeviceBean.getProduct();
    }
    /**
     *获取产品配置地址
     */
    public static String getJsonUrl(){
        return DeviceBean.getJsonUrl();
    }
    /**
     *获取插件版本
     * @return 版本号
     */
    public static String getVersion(){
        return DeviceBean.getVersion();
    }
    /**
     * 设置镜像分辨率
     */
    public static boolean setMirrorResolution(int type){
        // Each setter passes its value straight through and returns the boolean
        // DeviceCommunication reports; no range check is done here.
        return DeviceCommunication.getInstance().setMirrorResolution(type);
    }
    /**
     * 设置竖屏模式
     */
    public static boolean setVerticalMode(int enabled){
        return DeviceCommunication.getInstance().setVerticalMode(enabled);
    }
    /**
     * 设置竖屏模式自动旋转
     */
    public static boolean setVerticalAutoRevolve(int enabled){
        return DeviceCommunication.getInstance().setVerticalAutoRevolve(enabled);
    }
    /**
     * 设置镜像全屏模式
     */
    public static boolean setFullMode(int enabled){
        return DeviceCommunication.getInstance().setFullMode(enabled);
    }
    /*********************************************** USB设备通信模块 ******************************************************/
    /**
     * 开启需求镜像(第一步)
     */
    public static void init(Context ctx,DeviceCommunication.DeviceCommunicationListener callback){
        // The first step, and it must come before open: it gives DeviceCommunication the context
        // and the listener for later events. UsbmirrorService also calls it from its own onCreate
        // with its own listener.
        DeviceCommunication.getInstance().init(ctx,callback);
    }
    /**
     * 开启需求镜像(第二步)
     */
    public static void open(){
        DeviceCommunication.getInstance().open();
    }
    /**
     * 关闭需求镜像
     */
    public static void close(){
        DeviceCommunication.getInstance().close();
    }
    /**
     *开启手机同屏
     */
    public static void start(){
        DeviceCommunication.getInstance().start();
    }
    /**
     *关闭手机同屏
     */
    public static void stop(){
        DeviceCommunication.getInstance().stop();
    }
    /**
     *重新镜像
     */
    public static void reopen(){
        DeviceCommunication.getInstance().reopen();
    }
    /**
     *重启镜像
     */
    public static void restart(){
        // UsbmirrorService calls this on every configuration change, such as a rotation.
        DeviceCommunication.getInstance().restart();
    }
    /**
     *判断镜像是否打开
     */
    public static boolean isOpened(){
        return DeviceCommunication.getInstance().isOpened();
    }
    /**
     *判断镜像是否启动
     */
    public static boolean isStarted(){
        return DeviceCommunication.getInstance().isStarted();
    }
    /**
     *判断是否为USB配件（Accessory）模式
     */
    public static boolean isAccessory(){
        return DeviceCommunication.getInstance().isAccessory();
    }
    /**
     *更新USB固件
     */
    public static boolean updateFWByFile(String filename, int length){
        return DeviceCommunication.getInstance().updateFWByFile(filename,length);
    }
    /********************************** USB过滤器 ******************************************************/
    /**
     *添加USB设备过滤器
     */
    public static void addDeviceFilter(int vendorId, int productId){
        // The vendor and product pair goes straight to FilterBean; this method does no duplicate
        // check of its own.
        FilterBean.addDeviceFilter(vendorId,productId);
    }
    /**
     *添加USB配件过滤器
     */
    public static void addAccessoryFilter(String model){
        FilterBean.addAccessoryFilter(model);
    }

    /**
     * Result shape for a start request: a failure carries an error code string, while success
     * carries nothing.
     */
    public interface StartListener {
        void onStartFail(String errorCode);

        void onStartSuccess();
    }

    /**
     * Same shape as StartListener, for the result of an open request.
     */
    public interface OpenListener {
        void onOpenFail(String errorCode);

        void onOpenSuccess();
    }
}
