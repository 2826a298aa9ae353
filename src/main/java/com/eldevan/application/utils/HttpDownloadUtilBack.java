/*
 * Receives downFile's progress percentages and outcome, on OkHttp's thread.
 */
package com.eldevan.application.utils;

import okhttp3.Response;

public interface HttpDownloadUtilBack {
    void downSuccess(Response response);

    void downFail(Exception e);

    void downLoading(int process);
}
