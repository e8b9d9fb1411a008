package com.selsanor.vendor.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The header container that holds an AutofitTextViewWithFont; the text view fits its text to the
 * width this layout gives it.
 */
public class AutofitLayout extends FrameLayout {

    public AutofitLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
