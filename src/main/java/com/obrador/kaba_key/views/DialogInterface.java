/*
 * Callback contracts for two-button choice dialogs and single-confirm message dialogs.
 */
package com.obrador.kaba_key.views;

public interface DialogInterface {

    interface OnDiagChoiceListener {
        void onButtonLeft();
        void onButtonRight();
    }

    interface OnDiagMessageListener {
        void onConfirm();
    }
}
