/*
 * Works out the video output parameters (width, height, frame rate and orientation) for the mirror
 * stream, packed into a MirrorBean. getOutConfig picks between two builders based on DeviceBean's
 * mirror type. One builder copies the user-set values from DeviceBean. The other derives a size
 * from the real display size and refresh rate. Both record orientation through
 * getScreenOrientation.
 */
package com.eldevan.usbmirror.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.eldevan.usbmirror.bean.DeviceBean;
import com.eldevan.usbmirror.bean.MirrorBean;

public class DisplayUtil {

    /**
     * 获取当前屏幕方向
     * @param context 上下文
     * @return 屏幕方向：0 未旋转，1 已旋转
     */
    public static int getScreenOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        // Only rotation 0 counts as unrotated; 90, 180 and 270 (upside-down included) all map to
        // 1.
        if (rotation == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * 获取当前设定的输出参数
     * @param context 上下文
     * @return 设定的宽、高、FPS 及屏幕方向
     */
    public static MirrorBean getMirrorSettingConfig(Context context) {
        MirrorBean mirrorBean = new MirrorBean();

        int orientation = DisplayUtil.getScreenOrientation(context);

        mirrorBean.setWidth(DeviceBean.getMirrorWidth());
        mirrorBean.setHeight(DeviceBean.getMirrorHeight());
        mirrorBean.setRate(DeviceBean.getMirrorRate());

        // With fixed settings, the "real" fields mirror the configured values rather than the
        // physical display.
        mirrorBean.setRealWidth(DeviceBean.getMirrorWidth());
        mirrorBean.setRealHeight(DeviceBean.getMirrorHeight());
        mirrorBean.setRealRate(DeviceBean.getMirrorRate());

        mirrorBean.setOrientation(orientation);

        return mirrorBean;
    }

    /**
     * 获取自适应输出参数
     * 根据设备自适应出屏幕分辨率
     * @param context 上下文
     * @return 自适应的宽、高、FPS，真实的宽、高、刷新率及屏幕方向
     */
    public static MirrorBean getMirrorAdaptiveConfig(Context context) {
        MirrorBean mirrorBean = new MirrorBean();

        // 获取显示屏信息
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();
        // 当前刷新率
        int rate_real = (int) display.getRefreshRate();

        Point point = new Point();
        // Taking the min and max of x and y makes width the short side and height the long side,
        // whatever the current rotation.
        windowManager.getDefaultDisplay().getRealSize(point);
        //获取真实的-最小边尺寸
        int width_real = Math.min(point.x, point.y);
        //获取真实的-最大边尺寸
        int height_real = Math.max(point.x, point.y);

        int width = 1080;
        int height = 1920;
        // The output rate stays 60 on every branch below; only width and height change.
        int rate = 60;
        // 刷新率大于 70 时，推流数据设置为 720p
        if (rate_real > 70) {
            width = 720;
            height = 1280;
        } else if (width_real >= width && height_real >= height) {
            // A screen at least 1080x1920 is scaled down to 90%, giving 972x1728.
            width = (int) (1080 * 0.9);
            height = (int) (1920 * 0.9);
        } else {
            // Smaller screens are clamped per side: a 720x1520 display at 60 Hz gives 720x1520.
            width = Math.min(width, width_real);
            height = Math.min(height, height_real);
        }

        // 获取屏幕方向
        int orientation = DisplayUtil.getScreenOrientation(context);
        mirrorBean.setWidth(width);
        mirrorBean.setHeight(height);
        mirrorBean.setRate(rate);

        mirrorBean.setRealWidth(width_real);
        mirrorBean.setRealHeight(height_real);
        mirrorBean.setRealRate(rate_real);

        mirrorBean.setOrientation(orientation);

        return mirrorBean;
    }

    /**
     * 获取编码输出参数
     * @param context 上下文
     * @return 自适应或设定的输出参数
     */
    public static MirrorBean getOutConfig(Context context) {
        // 类型为 0 时自适应获取
        if(DeviceBean.getMirrorType() == 0) {
            return getMirrorAdaptiveConfig(context);
        }else {
            return getMirrorSettingConfig(context);
        }
    }

}
