/*
 * Shows themed dialogs for plain alerts, yes/no confirmations and text prompts, and reports the
 * user's answer through a DialogResultCallback. Each method builds a new dialog from the stored
 * context and wires each way of closing it to one callback invocation. It then shows the dialog at
 * once. The answer arrives later from a click or cancel listener, not as a return value.
 */
package com.cyvotec.gwoneui.webkit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.widget.EditText;

import com.cyvotec.gwoneui.R;
import com.cyvotec.gwoneui.dialog.ThemedAlertBuilder;

public class AlertDialogHelper {
    private final Context context;

    public AlertDialogHelper(Context context) {
        this.context = context;
    }

    /**
     * Receives the outcome: success is true only for the OK button, and text carries input only
     * for a confirmed prompt; in every other case it is null.
     */
    public interface DialogResultCallback {
        void onResult(boolean success, String text);
    }

    public void showAlert(final String msg, final DialogResultCallback callback) {
        AlertDialog.Builder alert = new ThemedAlertBuilder(context);
        alert.setMessage(msg);
        // Cancelable, so the back key or a tap outside closes the dialog through the cancel
        // listener, which reports false.
        alert.setCancelable(true);
        alert.setPositiveButton(R.string.Ok, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(true, null);
            }
        });
        alert.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onResult(false, null);
            }
        });
        alert.show();
    }

    public void showConfirm(final String msg, final DialogResultCallback callback) {
        AlertDialog.Builder alert = new ThemedAlertBuilder(context);
        alert.setMessage(msg);
        alert.setCancelable(true);
        alert.setPositiveButton(R.string.Ok, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(true, null);
            }
        });
        // The Cancel button and a cancel gesture both yield (false, null), so the caller cannot
        // tell them apart.
        alert.setNegativeButton(R.string.Cancel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(false, null);
            }
        });
        alert.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onResult(false, null);
            }
        });
        alert.show();
    }

    public void showPrompt(final String msg, final String defaultValue, final DialogResultCallback callback) {

        AlertDialog.Builder alert = new ThemedAlertBuilder(context);
        alert.setMessage(msg);

        final EditText input = new EditText(context);
        if (defaultValue != null) {
            input.setText(defaultValue);
        }
        alert.setView(input);
        // Not cancelable, so back and outside taps do not close the prompt and the buttons are the
        // way out.
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.Ok, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The text is read at click time, so it holds whatever the user typed, which may
                // be an empty string.
                String text = input.getText().toString();
                callback.onResult(true, text);
            }
        });

        alert.setNegativeButton(R.string.Cancel, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel reports null rather than the typed text.
                callback.onResult(false, null);
            }
        });
        alert.show();
    }
}
