/*
 * Receives a request's outcome: response data on success, or an error code and message.
 */
package com.dallatro.adserving.sdk.core.callback;

import androidx.annotation.Keep;

@Keep
public interface AdServingRequestCallback {

    @Keep
    void onSuccess(String data);

    @Keep
    void onFail(int code, String message);
}
