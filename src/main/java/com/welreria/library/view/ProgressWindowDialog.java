/*
 * Non-cancelable AlertDialog that shows the custom_progress layout over a transparent window
 * background. The static show method creates the dialog for an activity and displays it in one
 * call.
 */
package com.welreria.library.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import androidx.annotation.NonNull;

import com.welreria.library.R;

public class ProgressWindowDialog extends AlertDialog {

    private String message;

    public static ProgressWindowDialog show(String message, Activity activity)
    {
        ProgressWindowDialog progressWindowDialog = new ProgressWindowDialog(activity, message);
        // Returned already showing; the caller holds the reference and must dismiss it, since it
        // cannot be cancelled.
        progressWindowDialog.show();
        return  progressWindowDialog;
    }

    public ProgressWindowDialog(@NonNull Context context) {
        super(context);
        this.message = null;
    }

    public ProgressWindowDialog(@NonNull Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    public void show()
    {
        super.show();
        // Back presses and outside touches no longer close the dialog.
        this.setCancelable(false);
        this.getWindow().setBackgroundDrawable(this.getContext().getResources().getDrawable(R.color.transparent));
        // Set after super.show(), once the dialog has been created, so this layout replaces the
        // one AlertDialog installs during creation.
        setContentView(R.layout.custom_progress);
    }
}
