/*
 * Drives a firmware update of the device reached through UsbmirrorManager. check fetches and
 * parses the JSON version description and keeps it. start, which needs that stored result, asks
 * for confirmation, downloads the firmware file, then transfers it with
 * UsbmirrorManager.updateFWByFile on a worker thread. After a successful transfer the USB
 * connection is closed and an attention dialog is shown; dismissing that dialog either way reports
 * completion through the UpdateCallback saved by start. Work from network and worker threads
 * reaches dialogs and callbacks by posting to the shared Handler.
 */
package com.eldevan.application.update;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.eldevan.application.R;
import com.eldevan.application.bean.UpdateBean;
import com.eldevan.application.utils.HttpDownloadUtil;
import com.eldevan.application.utils.HttpDownloadUtilBack;
import com.eldevan.application.view.ConfirmDialog;
import com.eldevan.application.view.LoadingDialog;
import com.eldevan.application.view.TipsDialog;
import com.eldevan.usbmirror.UsbmirrorManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class UpdateFw {

    private Context mContext;
    private Handler mHandler;
    private LoadingDialog mLoading;
    private UpdateBean mUpdateInfo;
    /**
     * Set by start and read only when the attention dialog is dismissed; when null, no completion
     * is reported.
     */
    private UpdateCallback mUpdateCallback;


    public UpdateFw(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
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
     * Check
     */
    public void check(CheckCallback callback) {
        String json_url = UsbmirrorManager.getJsonUrl();
        // Unlike the network paths, this failure is delivered directly on the caller's thread
        // rather than through the handler.
        if( TextUtils.isEmpty(json_url) ) {
            callback.Failed(mContext.getResources().getString(R.string.error_get_version));
            return;
        }

        // Get
        HttpDownloadUtil.get(json_url, new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // The body is read here, on OkHttp's thread: reading it on the handler's (main)
                // thread would be network on the main thread.
                String responseBody;
                try {
                    responseBody = response.body().string();
                } catch (IOException e) {
                    // A failed body read goes through the same failure path as a transport error.
                    onFailure(call, e);
                    return;
                }
                mHandler.post(() -> {
                    try {
                        // The body is trimmed before parsing. A null parse result is stored and
                        // passed to Completed as it is; only an exception reports failure.
                        UpdateBean updateInfo = JSON.parseObject(responseBody.trim(), UpdateBean.class);
                        mUpdateInfo = updateInfo;
                        callback.Completed(updateInfo);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        callback.Failed(mContext.getResources().getString(R.string.error_get_version));
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(() -> {
                    // Network failures and parse failures share one message here.
                    callback.Failed(mContext.getResources().getString(R.string.error_get_version));
                });
            }
        });
    }

    /**
     * Start update fw
     */
    public void start(UpdateCallback callback) {
        if( mUpdateInfo == null ) {
            throw new IllegalStateException("Please action version check");
        }
        // Saved before the dialog opens, so the reference from the latest start is the one that
        // gets the completion report.
        mUpdateCallback = callback;
        confirmUpdateFw(mUpdateInfo);
    }


    /**
     * Confirm update fw
     */
    private void confirmUpdateFw(UpdateBean updateInfo) {
        ConfirmDialog.simple(mContext, mContext.getResources().getString(R.string.confirm_update_version),
                mContext.getResources().getString(R.string.ok),
                mContext.getResources().getString(R.string.cancel),
                new ConfirmDialog.onYesOnClickListener() {
                    @Override
                    public void onYesClick() {
                        mHandler.post(() -> {
                            // check sd card
                            if (Environment.getExternalStorageState()
                                    .equals(Environment.MEDIA_MOUNTED)) {
                                // The media state is tested only after the user agrees. If storage
                                // is not mounted, a long toast is shown and nothing is downloaded.
                                actionDownloadFw(updateInfo.getFW_URL());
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
     * Download Fw
     * @param fw_url Url
     */
    private void actionDownloadFw(String fw_url)  {
        // The dialog is shown directly, with no post. This relies on actionDownloadFw being
        // reached only from the yes handler, which already runs on the handler's thread.
        mLoading.setTip(mContext.getResources().getString(R.string.download_ing));
        mLoading.show();
        // File name
        String filename = "Earn.txt";
        // Start download
        HttpDownloadUtil.downFile(fw_url, filename, new HttpDownloadUtilBack() {
            @Override
            public void downSuccess(Response response) {
                mHandler.post(() -> {
                    mLoading.setTip(mContext.getResources().getString(R.string.download_success));
                    mLoading.hide();
                    // OkHttp reports -1 when the length is unknown. The value is cast to int and
                    // passed with the file name to the transfer.
                    int contentLength = (int) response.body().contentLength();
                    actionUpdateFw(filename, contentLength);
                });
            }

            @Override
            public void downFail(Exception e) {
                mHandler.post(() -> {
                    mLoading.hide();
                    Toast.makeText(UpdateFw.this.mContext,
                            UpdateFw.this.mContext.getResources().getString(R.string.download_fail),
                            Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void downLoading(int process) {
            }
        });
    }






    /**
     * Update fw
     */
    private void actionUpdateFw(String filename, int contentLength) {
        mHandler.post(() -> {
            mLoading.setTip(mContext.getResources().getString(R.string.transfer_ing));
            mLoading.show();
        });
        // updateFWByFile returns its result only when the transfer ends, so it runs on a new
        // thread and the outcome is posted back to the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = UsbmirrorManager.updateFWByFile(filename, contentLength);
                if( result ) {
                    mHandler.post(() -> {
                        // Close USB connect
                        UsbmirrorManager.close();
                        mLoading.hide();
                        actionUpdateFwAfter();
                    });
                }
                else {
                    mHandler.post(() -> {
                        mLoading.hide();
                        Toast.makeText(UpdateFw.this.mContext,
                                UpdateFw.this.mContext.getResources().getString(R.string.update_fail),
                                Toast.LENGTH_SHORT).show();
                    });
                }
            }
        }).start();
    }


    /**
     * onCancel calls onClick, so tapping and cancelling end in the same place: the loading dialog
     * is hidden and completion is reported.
     */
    private void actionUpdateFwAfter() {
        TipsDialog.simple(mContext,
                mContext.getResources().getString(R.string.tips_fw_updating_attention),
                new TipsDialog.Callback() {
            @Override
            public void onClick() {
                mHandler.post(() -> {
                    mLoading.hide();
                    if(mUpdateCallback != null ) {
                        mUpdateCallback.Completed();
                    }
                });
            }
            @Override
            public void onCancel() {
                onClick();
            }
        });
    }

    /**
     * Same methods as UpdateApp.CheckCallback, but a separate type, so a callback written for one
     * class cannot be passed to the other.
     */
    public interface CheckCallback {
        void Completed(UpdateBean info);
        void Failed(CharSequence msg);
    }

    /**
     * Reports only success. A declined dialog, unmounted storage, failed download or failed
     * transfer ends in a toast or nothing and never calls it.
     */
    public interface UpdateCallback {
        void Completed();
    }

}
