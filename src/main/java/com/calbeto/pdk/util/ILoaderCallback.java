/*
 * Receives an ILoader's outcome: the loaded result, or the failure.
 */
package com.calbeto.pdk.util;

public interface ILoaderCallback<T> {

    void onSuccess(T result);

    void onFailure(Throwable failure);
}
