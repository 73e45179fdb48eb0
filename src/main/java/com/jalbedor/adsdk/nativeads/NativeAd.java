package com.jalbedor.adsdk.nativeads;

/**
 * 信息流广告，由 NativeAdListener.adLoaded 交给宿主应用
 */
public class NativeAd {
}
