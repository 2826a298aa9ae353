package com.eldevan.application.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.eldevan.application.R;

/**
 * A message with one OK button (onClick); dismissed another way, such as with back, it calls
 * onCancel.
 */
public class TipsDialog {

    public interface Callback {
        void onClick();

        void onCancel();
    }

    public static Dialog simple(Context context, String message, Callback callback) {
        Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_tips);
        ((TextView) dialog.findViewById(R.id.tv_content)).setText(message);
        dialog.findViewById(R.id.bt_ok).setOnClickListener(v -> {
            dialog.dismiss();
            callback.onClick();
        });
        dialog.setOnCancelListener(d -> callback.onCancel());
        dialog.show();
        return dialog;
    }
}
