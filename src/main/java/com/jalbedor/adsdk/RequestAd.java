/*
 * Base class for parsers that turn response JSON into a T or throw RequestException. The
 * test-string variant is package-private.
 */
package com.jalbedor.adsdk;

import android.content.Context;

import java.io.InputStream;

/**
 * 广告请求返回的解析基类
 */
public abstract class RequestAd<T> {

    InputStream is;

    public abstract T parse(String jsonText, boolean testing, Context context)
            throws RequestException;

    abstract T parseTestString() throws RequestException;
}
