/*
 * A plain holder for one pull-notification response, with package-private fields. Report URLs and
 * shortcut entries come as nested arrays; the background-download file comes as plain strings.
 */
package com.jalbedor.adsdk.notification;

public class PullResponse {

	String icon;
	String pushId;
	String clickUrl;
	String clickType;
	String description;
	String downloadUrl;
	String isShow;
	ShowReportItem[] showReportUrl;
	String[] clickReportUrl;
	int syncAfter;
	int shouldVibrate;
	String isDownApp;
	int webViewActivityHasHead;
	String titleBeforeExpand;
	String titleExpanded;
	String webViewActivityCloseButtonLocation;
	ShortCutItem[] shortCutsArray;
	String sdurl;
	String sdfilename;
	String sdpkgname;

	/**
	 * Shared constants for a "true" flag value and the create and delete shortcut actions.
	 */
	public static final String trueString = "1";
	public static final String ACTION_CREATE_SHORTCUT = "create";
	public static final String ACTION_DEL_SHORTCUT = "del";

	public static class ShowReportItem {
		public String ReportUrl;
		public int ReportTime;
	}

	public static class ShortCutItem {
		public String action;
		public String openby;
		public String ImageSrc;
		public String title;
		public String Url;
	}
}
