/*
 * Holds a menu entry's title, text and icon resource id, plus references to the views that show
 * it, which stay null until assigned.
 */
package com.selsanor.vendor.custom.array;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsanor.vendor.custom.views.AutofitTextViewWithFont;

public class MenuArray {
    public String title = "", menuText = "";
    public int icon = 0;
    public RelativeLayout layout_main = null;
    public ImageView imageview_icon = null;
    public AutofitTextViewWithFont textview_autofit = null;
}
