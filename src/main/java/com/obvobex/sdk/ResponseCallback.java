/*
 * Callback receiving one typed result, used for request success or error.
 */
package com.obvobex.sdk;

abstract class ResponseCallback<T> {
    public abstract void onResult(T res);
}
