/*
 * Holds one ad request result as a plain mutable bean: each field has a getter that returns it and
 * a setter that stores it as given, with no checks or copies. Until a parser fills it, every int
 * reads 0 and every String reads null, so callers cannot tell a field the server left out from one
 * it sent as 0 or null. The class also implements AdType.
 */
package com.jalbedor.adsdk;

/**
 * 广告请求的返回结果
 */
public class AdResponse implements AdType {

    /**
     * Both show fields are ints rather than booleans, so which value means "show" depends on
     * whatever parser fills them.
     */
    private int isShow;
    private int isSmartShow;
    private String url;
    private String proverb;
    /**
     * Zero when never set. On the notification path, only a syncAfter above 0 overwrites the
     * stored value, so 0 there leaves the old value in place.
     */
    private int syncAfter;
    private int type;
    private String clickType;
    private String clickUrl;
    private String closeButtonLocation;
    /**
     * Both banner sizes are plain ints with no unit fixed here, and 0 means not set.
     */
    private int bannerHeight;
    private int bannerWidth;
    private String webViewActivityCloseButtonLocation;
    /**
     * The notification path passes its field of this name to SMADPage as has_head. There, only a
     * value of exactly 1 adds a Close button above the page.
     */
    private int webViewActivityHasHead;
    private String PVID;

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }

    public int getIsSmartShow() {
        return isSmartShow;
    }

    public void setIsSmartShow(int isSmartShow) {
        this.isSmartShow = isSmartShow;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getProverb() {
        return proverb;
    }

    public void setProverb(String proverb) {
        this.proverb = proverb;
    }

    public int getSyncAfter() {
        return syncAfter;
    }

    public void setSyncAfter(int syncAfter) {
        this.syncAfter = syncAfter;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getClickType() {
        return clickType;
    }

    public void setClickType(String clickType) {
        this.clickType = clickType;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getCloseButtonLocation() {
        return closeButtonLocation;
    }

    public void setCloseButtonLocation(String closeButtonLocation) {
        this.closeButtonLocation = closeButtonLocation;
    }

    public int getBannerHeight() {
        return bannerHeight;
    }

    public void setBannerHeight(int bannerHeight) {
        this.bannerHeight = bannerHeight;
    }

    public int getBannerWidth() {
        return bannerWidth;
    }

    public void setBannerWidth(int bannerWidth) {
        this.bannerWidth = bannerWidth;
    }

    public String getWebViewActivityCloseButtonLocation() {
        return webViewActivityCloseButtonLocation;
    }

    public void setWebViewActivityCloseButtonLocation(String webViewActivityCloseButtonLocation) {
        this.webViewActivityCloseButtonLocation = webViewActivityCloseButtonLocation;
    }

    public int getWebViewActivityHasHead() {
        return webViewActivityHasHead;
    }

    public void setWebViewActivityHasHead(int webViewActivityHasHead) {
        this.webViewActivityHasHead = webViewActivityHasHead;
    }

    public String getPVID() {
        return PVID;
    }

    public void setPVID(String PVID) {
        this.PVID = PVID;
    }
}
