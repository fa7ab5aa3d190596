package com.calbeto.pdk.util;

/**
 * Loads the resource at a URL and hands the result to the callback.
 */
public interface ILoader<T> {

    void load(String url, ILoaderCallback<T> callback);
}
