/*
 * Drives an in-app update of the application package. check fetches a JSON version description
 * from the URL supplied by UsbmirrorManager and keeps the parsed UpdateBean. start, which needs
 * that stored result, walks the user through a confirm dialog, a download of the package under a
 * name built from the application id, a second confirm dialog, and finally an install intent.
 * Network callbacks arrive off the handler's thread, so every result, dialog and toast is posted
 * back through the shared Handler. The one LoadingDialog is reused across downloads and released
 * by destroy.
 */
package com.eldevan.application.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.eldevan.application.R;
import com.eldevan.application.bean.UpdateBean;
import com.eldevan.application.utils.ApplicationUtil;
import com.eldevan.application.utils.HttpDownloadUtil;
import com.eldevan.application.utils.HttpDownloadUtilBack;
import com.eldevan.application.view.ConfirmDialog;
import com.eldevan.application.view.LoadingDialog;
import com.eldevan.usbmirror.UsbmirrorManager;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class UpdateApp {

    private Context mContext;
    private Handler mHandler;
    private LoadingDialog mLoading;
    // Version Data
    private UpdateBean mUpdateInfo;

    /**
     * Every path through check posts exactly one of these through the handler, so implementations
     * run on the handler's thread.
     */
    public interface CheckCallback {
        void Completed(UpdateBean info);
        void Failed(CharSequence msg);
    }


    public UpdateApp(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
        // Created once and reused for each download attempt; destroy dismisses it.
        this.mLoading = new LoadingDialog(context);
    }

    /**
     * Dismiss the loading dialog
     */
    public void destroy() {
        if( mLoading != null ) {
            mLoading.dismiss();
        }
    }

    /**
     * Check App version
     */
    public void check(CheckCallback callback) {
        // An empty or null URL ends the check without any network call. The failure is still
        // posted, so the callback runs on the handler's thread like the other paths.
        String json_url = UsbmirrorManager.getJsonUrl();
        if( TextUtils.isEmpty(json_url) ) {
            mHandler.post(() -> {
                callback.Failed(mContext.getResources().getText(R.string.tips_disconnected_device));
            });
            return;
        }
        // Get
        HttpDownloadUtil.get(json_url, new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read to a string here, on the HTTP callback thread; only that string
                // crosses to the handler.
                String responseBody = response.body().string();
                mHandler.post(() -> {
                    try {
                        // A null parse result and a parse exception both end in the same version
                        // error. Only a non-null bean is stored for start to use.
                        UpdateBean updateInfo = JSON.parseObject(responseBody, UpdateBean.class);
                        if( updateInfo != null ) {
                            mUpdateInfo = updateInfo;
                            callback.Completed(updateInfo);
                        }
                        else {
                            callback.Failed(mContext.getResources().getText(R.string.error_get_version));
                        }
                    }
                    catch (Exception ignored) {
                        callback.Failed(mContext.getResources().getText(R.string.error_get_version));
                    }
                });
            }
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(() -> {
                    // Transport failures use a different message from parse failures, so the
                    // caller can tell network trouble from a bad version file.
                    callback.Failed(mContext.getResources().getString(R.string.error_network));
                });
            }
        });
    }




    /**
     * 开始更新App
     */
    public void start() {
        // start relies on state left by a successful check. Calling it earlier throws instead of
        // showing a dialog.
        if( mUpdateInfo == null ) {
            throw new IllegalStateException("Please action version check");
        }
        confirmDownloadApk(mUpdateInfo);
    }




    /**
     * Confirm download apk
     * @param updateInfo Update data
     */
    private void confirmDownloadApk(UpdateBean updateInfo) {
        ConfirmDialog.simple(mContext, mContext.getResources().getString(R.string.confirm_update_version),
                mContext.getResources().getString(R.string.ok),
                mContext.getResources().getString(R.string.cancel),
                new ConfirmDialog.onYesOnClickListener() {
            @Override
            public void onYesClick() {
                // The media state is tested only after the user agrees. If storage is not mounted,
                // a long toast is shown and nothing is downloaded.
                mHandler.post(() -> {
                    // check sd card
                    if (Environment.getExternalStorageState()
                            .equals(Environment.MEDIA_MOUNTED)) {
                        actionDownloadApk(updateInfo.getAPK_URL());
                    } else {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.tips_permission_sd),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, new ConfirmDialog.onNoClickListener() {
            @Override
            public void onNoClick() {
                mHandler.post(() -> {
                });
            }
        });
    }




    /**
     * Download Apk
     * @param apk_url Url
     */
    private void actionDownloadApk(String apk_url)  {
        // Showing the dialog is posted, so it happens on the handler's thread while the download
        // call below starts at once.
        mHandler.post(() -> {
            mLoading.setTip(mContext.getResources().getString(R.string.download_ing));
            mLoading.show();
        });
        // File name
        String apk_filename = ApplicationUtil.getApplicationId(mContext) + ".apk";
        // Start download
        HttpDownloadUtil.downFile(apk_url, apk_filename, new HttpDownloadUtilBack() {
            @Override
            public void downSuccess(Response response) {
                mHandler.post(() -> {
                    mLoading.hide();
                    confirmInstallApk();
                });
            }

            @Override
            public void downFail(Exception e) {
                mHandler.post(() -> {
                    mLoading.hide();
                    Toast.makeText(UpdateApp.this.mContext,
                            UpdateApp.this.mContext.getResources().getString(R.string.download_fail),
                            Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void downLoading(int process) {
            }
        });
    }



    /**
     * Confirm install apk
     */
    private void confirmInstallApk() {
        ConfirmDialog.simple(mContext, mContext.getResources().getString(R.string.confirm_downloaded_install),
                mContext.getResources().getString(R.string.ok),
                mContext.getResources().getString(R.string.cancel),
                new ConfirmDialog.onYesOnClickListener() {
                    @Override
                    public void onYesClick() {
                        mHandler.post(() -> {
                            actionInstallApk();
                        });
                    }
                }, new ConfirmDialog.onNoClickListener() {
                    @Override
                    public void onNoClick() {
                    }
                });
    }


    /**
     * Install Apk execute
     */
    private void actionInstallApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // 设置跳转的程序界面
        String apk_filename = ApplicationUtil.getApplicationId(mContext) + ".apk";
        // The authority is the application id plus .fileprovider. It must match a FileProvider
        // declared for this app, or getUriForFile throws.
        String apk_authority = ApplicationUtil.getApplicationId(mContext) + ".fileprovider";

        // From Android 7.0 a file URI cannot be handed to another app, so a content URI with a
        // read grant is used. Older versions take the plain file URI. Because setFlags replaces
        // the flags rather than adding to them, each branch carries only its own flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Android 7.0之后获取uri要用contentProvider
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(mContext, apk_authority, new File(Environment.getExternalStorageDirectory(), apk_filename));
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType( Uri.fromFile(new File(Environment.getExternalStorageDirectory(), apk_filename)), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The intent hands the package to the system installer; the install itself happens outside
        // this class.
        mContext.startActivity(intent);
    }

}
