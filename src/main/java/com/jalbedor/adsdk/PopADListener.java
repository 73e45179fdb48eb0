/*
 * Outcomes of a PopAd request; PopAd delivers most of them through a posted Handler.
 */
package com.jalbedor.adsdk;

public interface PopADListener {
	public void networkNotAvailable();

	// 没有广告
	public void noAdFound();

	// 广告点击
	public void popADClicked();

	// 广告关闭
	public void popADClosed();

	// 单机广告显示页面按返回跳转
	public void adpageClosed();
}
