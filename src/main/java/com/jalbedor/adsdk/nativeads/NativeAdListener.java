package com.jalbedor.adsdk.nativeads;

/**
 * 信息流广告监听
 */
public interface NativeAdListener {

	/**
	 *  加载失败
	 */
	public void adFailedToLoad();
	
	/**
	 * 广告已经加载
	 */
	public void adLoaded(NativeAd nativeAd);
	
	/**
	 * 广告已经曝光
	 */
	public void impression();
	
	/**
	 * 广告已经点击
	 */
	public void adClicked();
}
