/*
 * Subclasses Dialog, inflating its layout once in the constructor and keeping the tip view, so
 * setTip can change the text while the dialog shows.
 */
package com.eldevan.application.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.eldevan.application.R;

/**
 * A progress dialog that the user can't cancel, showing a tip.
 */
public class LoadingDialog extends Dialog {

    private final TextView tipView;

    public LoadingDialog(Context context) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.dialog_loading);
        setCancelable(false);
        tipView = findViewById(R.id.tv_content);
    }

    public void setTip(String tip) {
        tipView.setText(tip);
    }
}
