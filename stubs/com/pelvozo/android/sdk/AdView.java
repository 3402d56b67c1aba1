// Stands in for the ad SDK's AdView, an ad service that is not rebuilt: no ad server serves an ad
// here, so update() answers as the SDK does when it has no ad, through its listener's onNoAdv().
package com.pelvozo.android.sdk;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public enum LogLevel { None, Debug }

	private final String cid;
	private final String mpo;
	private final String mpt;
	private AdListener adListener;
	private LogLevel logLevel = LogLevel.None;

	public AdView(Context context, String cid, String mpo, String mpt) {
		super(context);
		this.cid = cid;
		this.mpo = mpo;
		this.mpt = mpt;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/** For tests alone: the listener, so that a test can raise what the SDK raises. */
	public AdListener getAdListener() {
		return adListener;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public void logEvent(String message, LogLevel level) {
		if (level != LogLevel.None && logLevel.compareTo(level) >= 0) {
			Log.d("AdView", message);
		}
	}

	public String getMpt() {
		return mpt;
	}

	public void update() {
		logEvent("no ad for cid " + cid + " mpo " + mpo + " mpt " + mpt, LogLevel.Debug);
		if (adListener != null) {
			adListener.onNoAdv();
		}
	}

	public void removeBanner() {
		removeAllViews();
	}
}
