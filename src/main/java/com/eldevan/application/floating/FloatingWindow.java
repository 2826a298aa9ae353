/*
 * Keeps a nearly invisible overlay view on screen through WindowManager, gated by the overlay
 * permission. init stores the context and listener that every later step uses, so it must run
 * before open. open adds the view at once if permission is already recorded; otherwise
 * requestPermission either grants it directly or launches RequestFloatingWindowActivity. That
 * activity reaches this singleton and calls onPermission, which adds the view and reports through
 * the listener. The shared instance and its isOpened, havePermission and floatingView flags tie
 * these calls together.
 */
package com.eldevan.application.floating;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 连接浮窗
 *
 * 需要单独添加一个RequestFloatingWindowActivity
 *
 * <activity android:name="com.eldevan.application.floating.RequestFloatingWindowActivity" android:excludeFromRecents="true" android:screenOrientation="user" android:theme="@android:style/Theme.Dialog" />
 *
 */
public class FloatingWindow {

    //例外 - 浮窗未授权
    public static final String ERROR_FLOATINGWINDOW_NOT_PERMISSION = "ERROR_FLOATINGWINDOW_NOT_PERMISSION";

    private static FloatingWindow instance;
    /**
     * Lazily creates the one shared instance; the permission activity finds the window through
     * this same object, so both sides see the same flags and listener.
     */
    public static FloatingWindow getInstance() {
        if (instance == null) {
            instance = new FloatingWindow();
        }
        return instance;
    }

    /**
     * 打开回调接口
     */
    public interface FloatingWindowListener{
        void onOpened(Boolean isSuccess, String errorCode);

        void onShowRequestConfirm(Context ctx, RequestFloatingWindowActivity.RequestConfirmListener listener);
    }

    private Context context;
    private FloatingWindowListener eventListener;

    /**
     * havePermission turns true only after a successful onPermission, so the first open always
     * goes through requestPermission; isOpened stops open from adding a second view.
     */
    private Boolean isOpened = false;                   //浮窗是否已打开
    private Boolean havePermission = false;             //是否已授予权限
    private TextView floatingView;                      //已添加的浮窗视图

    /**
     * 初始化
     * @param context        上下文
     * @param listener       浮窗状态侦听器
     */
    public void init(Context context, FloatingWindowListener listener){
        this.context = context;
        this.eventListener = listener;
    }

    /**
     * 请求浮窗权限
     */
    private void requestPermission(){
        // Below API 23 no runtime overlay check exists, so onPermission(null) runs synchronously
        // and onOpened fires from inside open().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            Intent intent = new Intent(context, RequestFloatingWindowActivity.class);
            // Needed because the stored context can be a service rather than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else{
            onPermission(null);
        }
    }


    /**
     * 打开浮窗
     */
    private void openFloatingWindow(){
        // A single space at alpha 0.01 gives a view that is attached but practically invisible.
        TextView textView = new TextView(context);
        textView.setText(" ");
        textView.setAlpha(0.01f);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        // From Android O only TYPE_APPLICATION_OVERLAY is accepted for app overlays; older
        // versions use TYPE_SYSTEM_ALERT.
        wmParams.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.format = PixelFormat.RGBA_8888;    //设置图片格式
        // Not focusable and not touchable, so key and touch input pass to whatever is underneath.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        wmParams.alpha = 1.0f;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;    //悬浮窗停靠在左上方
        wmParams.x = 0;    //以屏幕左上角为原点
        wmParams.y = 0;
        wmParams.width =  WindowManager.LayoutParams.WRAP_CONTENT;      //设置悬浮窗口长宽数据
        wmParams.height =  WindowManager.LayoutParams.WRAP_CONTENT;

        windowManager.addView(textView, wmParams);
        floatingView = textView;
    }

    /**
     * 完成浮窗权限请求
     * @param errorCode      null表示成功；非null表示失败，内容为例外提示
     */
    public void onPermission(String errorCode){
        // A null errorCode means success. On failure the flags stay false, so a later open() asks
        // for permission again.
        Boolean isSuccess = errorCode == null;

        if (isSuccess){
            openFloatingWindow();
            isOpened = true;
            havePermission = true;
        }

        if (eventListener != null){
            eventListener.onOpened(isSuccess, errorCode);
        }
    }

    /**
     * 打开
     */
    public void open(){
        if (isOpened)return;

        if (!havePermission){
            requestPermission();
            return;
        }

        openFloatingWindow();
        isOpened = true;
    }

    /**
     * 关闭浮窗
     */
    public void close(){
        // The view was added with the context given to init(), so it is removed before that
        // context goes, and a later open() adds it again.
        if (floatingView != null){
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(floatingView);
            floatingView = null;
        }
        isOpened = false;
    }

    /**
     * 显示浮窗提示UI
     * @param ctx
     * @param listener
     */
    public void showRequestConfirmTips(Context ctx, RequestFloatingWindowActivity.RequestConfirmListener listener){
        // The confirm UI is left to the listener, which gets the activity's context ctx to build a
        // dialog on.
        if (eventListener != null){
            eventListener.onShowRequestConfirm(ctx, listener);
        }
    }
}
