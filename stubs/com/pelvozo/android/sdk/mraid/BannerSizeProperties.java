// Stands in for the ad SDK's MRAID BannerSizeProperties: only its type is used here.
package com.pelvozo.android.sdk.mraid;

public class BannerSizeProperties {
}
