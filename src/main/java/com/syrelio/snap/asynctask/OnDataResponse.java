/*
 * Callback pair through which tasks deliver a parsed response or error text.
 */
package com.syrelio.snap.asynctask;

public interface OnDataResponse<T> {
    void onDataResponse(T response);
    void onError(String errorString);
}
