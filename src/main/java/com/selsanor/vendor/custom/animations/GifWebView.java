/*
 * A WebView that starts loading the given URL inside its constructor.
 */
package com.selsanor.vendor.custom.animations;

import android.content.Context;
import android.webkit.WebView;

public class GifWebView extends WebView {

	public GifWebView(Context context, String path) {
		super(context);

		loadUrl(path);
	}
}
