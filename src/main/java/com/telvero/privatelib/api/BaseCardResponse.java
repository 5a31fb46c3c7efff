/*
 * isSuccess requires result to be exactly succeeded, matched case-sensitively. hasError only
 * checks that errorCode is non-empty, so both can be false at once.
 */
package com.telvero.privatelib.api;

import android.text.TextUtils;

public class BaseCardResponse {
    public String result;
    public String errorCode;
    public String errorMessage;

    public boolean isSuccess() {
        return !TextUtils.isEmpty(result) && result.equals("succeeded");
    }

    public boolean hasError() {
        return !TextUtils.isEmpty(errorCode);
    }
}
