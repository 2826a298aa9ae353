/*
 * Builds and shows a two-button dialog in one call and returns it, so the caller can dismiss it
 * later.
 */
package com.eldevan.application.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.eldevan.application.R;

/**
 * A message with a yes and a no button; each button dismisses the dialog, then calls its listener.
 */
public class ConfirmDialog {

    public interface onYesOnClickListener {
        void onYesClick();
    }

    public interface onNoClickListener {
        void onNoClick();
    }

    public static Dialog simple(Context context, String message, String yes, String no,
                                onYesOnClickListener yesListener, onNoClickListener noListener) {
        // CustomDialog gives every app dialog the same theme.
        Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_confirm);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);

        Button yesButton = dialog.findViewById(R.id.yes);
        yesButton.setText(yes);
        // Both listeners are called without a null check, so callers must pass both.
        yesButton.setOnClickListener(v -> {
            dialog.dismiss();
            yesListener.onYesClick();
        });

        Button noButton = dialog.findViewById(R.id.no);
        noButton.setText(no);
        // Cancelling with back dismisses the dialog without calling either listener.
        noButton.setOnClickListener(v -> {
            dialog.dismiss();
            noListener.onNoClick();
        });

        // Showing here means the method must run on a thread with a looper, normally the UI
        // thread.
        dialog.show();
        return dialog;
    }
}
