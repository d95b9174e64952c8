package com.obrador.kaba_key.views;

import android.text.style.ClickableSpan;

/**
 * A link inside a text field; callers say what a click does.
 */
public abstract class KabaClickableSpan extends ClickableSpan {
}
