/*
 * Callback contract of sixteen methods covering load failures, video playback, open and close,
 * expand and resize, sound, configuration and banner-size events. Five of them (onOpen, onClose,
 * onExpand, onResize, onAdSkippedByFreq) hand a boolean back to whoever fires the event, and the
 * rest return nothing.
 */
package com.pelvozo.android.sdk;

import com.pelvozo.android.sdk.mraid.BannerSizeProperties;

public interface AdListener
{
	public abstract void onNoAdv();
	public abstract void onPlayVideo();
	public abstract void onLoadError(boolean bTransition);
	public abstract boolean onOpen();
	public abstract boolean onClose();
	public abstract boolean onExpand();
	public abstract boolean onResize();
	public abstract void onAdReLoadedByRefresh();
	public abstract void handleRequest(String request);
	public abstract void onCreateEvent();
	public abstract void onOrientationProperties();
	public abstract void onNotifySoundOn();
	public abstract void onNotifySoundOff();
	public abstract void onConfigurationLoaded();
	public abstract boolean onAdSkippedByFreq();
	public abstract void onNotifyBannerSize(BannerSizeProperties properties);
}
