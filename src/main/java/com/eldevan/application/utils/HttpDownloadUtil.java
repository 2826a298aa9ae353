/*
 * Sends asynchronous GETs through one shared OkHttp client and streams a response body into a file
 * in external storage, reporting progress, failure or success through HttpDownloadUtilBack. The
 * three reports come from OkHttp's callback thread, so callers that touch views must move to the
 * UI thread themselves.
 */
package com.eldevan.application.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpDownloadUtil {

    /**
     * One client lets every call share its connection pool and dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Asynchronous GET; the callback runs on OkHttp's thread.
     */
    public static void get(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    /**
     * Downloads url to filename directly under external storage. An HTTP error status fails too.
     */
    public static void downFile(String url, String filename, HttpDownloadUtilBack back) {
        get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                back.downFail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    // Closing the unread response gives its connection back before the failure is
                    // reported.
                    response.close();
                    back.downFail(new IOException("HTTP " + response.code()));
                    return;
                }
                // FileOutputStream truncates, so an earlier file of the same name is overwritten.
                File file = new File(Environment.getExternalStorageDirectory(), filename);
                // contentLength is -1 when the server sends no length.
                long total = response.body().contentLength();
                // Both streams are closed before downSuccess runs, even on a failed write.
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        if (total > 0) {
                            // Progress is computed in long, so large files don't overflow; 500 of
                            // 2000 bytes gives 25. The total > 0 check skips progress and avoids
                            // dividing by zero when the length is unknown.
                            back.downLoading((int) (done * 100 / total));
                        }
                    }
                } catch (IOException e) {
                    back.downFail(e);
                    // The partly written file is left in place.
                    return;
                }
                // The body has already been consumed and closed here, so the receiver can read
                // only status and headers.
                back.downSuccess(response);
            }
        });
    }
}
