package com.selsanor.vendor.custom.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.selsanor.vendor.custom.Global;

/**
 * A TextView in the app font whose text size, in sp, is the largest between the minimum and the
 * maximum at which every line of its text fits the view's width. Until the sizes are set, the
 * maximum is the size given in XML and the minimum Global.minTextSize.
 */
public class AutofitTextViewWithFont extends TextView {

    private int minTextSize;
    private int maxTextSize;

    public AutofitTextViewWithFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        minTextSize = Global.minTextSize;
        maxTextSize = Math.round(getTextSize() / getResources().getDisplayMetrics().scaledDensity);
        if (Global.useFontFotViews) {
            try {
                setTypeface(Typeface.createFromAsset(context.getAssets(), Global.appFontName));
            } catch (Exception e) {
                Global.ShowLog("AutofitTextViewWithFont-font-error = " + e.getMessage());
            }
        }
    }

    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
        fitText();
    }

    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            fitText();
        }
    }

    private void fitText() {
        int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Called from the TextView constructor too, before the sizes are set.
        if (available <= 0 || maxTextSize <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        String[] lines = getText().toString().split("\n");
        int size = maxTextSize;
        while (size > minTextSize && widestLine(paint, lines, size) > available) {
            size--;
        }
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        if (px != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        }
    }

    private float widestLine(TextPaint paint, String[] lines, int size) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        float widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, paint.measureText(line));
        }
        return widest;
    }
}
