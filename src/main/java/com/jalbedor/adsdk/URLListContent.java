/*
 * Plain holder for the three endpoint URLs that URLUtils.getURLList fills.
 */
package com.jalbedor.adsdk;

public class URLListContent {

    public String popadurl;

    public String logurl;

    public String pullurl;
}
