/*
 * Plain holder for one pop ad's fields, filled by parsePopAd.
 */
package com.jalbedor.adsdk;

public class PopAdObject {

	public String page;

	public String pvid;

	public int width = 0;
	public int height = 0;

	public PopAd.PopAdType adType;

	public String picSrcOriginal;

}
