/*
 * Extends WebView with one optional scroll listener, which is called after the WebView's own
 * scroll handling and receives the new and old scroll positions.
 */
package com.torvemex.dobitv.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports its scrolling to a listener.
 */
public class DobiWebView extends WebView {

	public interface OnScrollChangedListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	/**
	 * Only one listener is kept: setting another replaces it, and setting null stops the reports.
	 */
	private OnScrollChangedListener mOnScrollChangedListener;

	public DobiWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		mOnScrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedListener != null) {
			mOnScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
