/*
 * String values that a click type is compared against.
 */
package com.jalbedor.adsdk.data;

/**
 * 点击类型:InApp表示自有浏览器内打开，Browser表示外部浏览器打开
 */
public class ClickType {
	public static final String INAPP = "InApp";
	public static final String BROWSER = "Browser";
}
