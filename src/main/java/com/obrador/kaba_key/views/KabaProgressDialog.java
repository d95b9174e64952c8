/*
 * Displays a spinner in a dialog themed by the app's progress style, which a touch outside the
 * dialog cannot close.
 */
package com.obrador.kaba_key.views;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.obrador.kaba_key.R;

public class KabaProgressDialog extends Dialog {

    private final Context context;

    public KabaProgressDialog(Context context) {
        super(context, R.style.KabaProgressDialog);
        this.context = context;
    }

    /**
     * Builds and shows a fresh dialog rather than this one, so the caller must keep and dismiss
     * the returned instance; this object only supplies its context.
     */
    public KabaProgressDialog showProgress() {
        final KabaProgressDialog progressBarDialog = new KabaProgressDialog(context);
        progressBarDialog.setCanceledOnTouchOutside(false);
        final ProgressBar pBar = new ProgressBar(context);
        pBar.setBackgroundResource(R.drawable.rounded_loader_bg);
        progressBarDialog.addContentView(pBar, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBarDialog.show();
        return progressBarDialog;
    }
}
