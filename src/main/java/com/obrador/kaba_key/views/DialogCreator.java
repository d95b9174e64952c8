/*
 * Builds AlertDialogs and hands them to runOnMainThread, which drops the request when the context
 * is null, runs it at once on the main thread or posts it there otherwise, and skips it if the
 * activity is finishing by the time it runs. Server errors get their title and message from
 * ServerErrorParser and then go through the plain message dialog.
 */
package com.obrador.kaba_key.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obrador.kaba_key.R;
import com.obrador.kaba_key.utilities.ServerErrorParser;

/**
 * Message, choice and server-error dialogs. Callable from any thread: the dialog is shown on the
 * main thread, and not at all when there is no context or its activity is finishing.
 */
public class DialogCreator {

    /**
     * Not cancelable, so only OK dismisses it; the listener may be null, and OK then just closes
     * the dialog.
     */
    public static void showMessageDialog(final Context context, final String title, final String message,
                                         final DialogInterface.OnDiagMessageListener listener) {
        runOnMainThread(context, new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.generic_ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                if (listener != null) {
                                    listener.onConfirm();
                                }
                            }
                        })
                        .show();
            }
        });
    }

    public static void showStatusErrorDialog(Context context, String phoneNumber, String serverDescription, int code,
                                             DialogInterface.OnDiagMessageListener listener) {
        // The parser builds the wording from the status code, the server's description and the
        // phone number.
        ServerErrorParser parser = new ServerErrorParser(context, code, serverDescription, phoneNumber);
        showMessageDialog(context, parser.getFormattedTitle(), parser.getFormattedMessage(), listener);
    }

    /**
     * Cancelable by default, so back or an outside tap closes it without calling either button;
     * the listener must be non-null, as both clicks call it unchecked.
     */
    public static void showChoiceDialog(final Context context, final String title, final String message,
                                        final String leftButton, final String rightButton,
                                        final DialogInterface.OnDiagChoiceListener listener) {
        runOnMainThread(context, new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton(leftButton, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                listener.onButtonLeft();
                            }
                        })
                        .setPositiveButton(rightButton, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                listener.onButtonRight();
                            }
                        })
                        .show();
            }
        });
    }

    private static void runOnMainThread(Context context, final Runnable show) {
        if (context == null) {
            Log.w("KABA-KEY", "No screen to show the dialog on");
            return;
        }
        // Only an Activity can be checked for finishing; any other context shows the dialog
        // unconditionally.
        final Activity activity = (context instanceof Activity) ? (Activity) context : null;
        Runnable guarded = new Runnable() {
            @Override
            public void run() {
                // Tested when the runnable runs, not when it is posted, because the activity can
                // finish in between and a finishing activity should not get a new window.
                if (activity == null || !activity.isFinishing()) {
                    show.run();
                }
            }
        };
        // On the main thread the dialog appears before the call returns; from another thread the
        // call returns first and the dialog follows when the main looper reaches it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            guarded.run();
        } else {
            new Handler(Looper.getMainLooper()).post(guarded);
        }
    }
}
