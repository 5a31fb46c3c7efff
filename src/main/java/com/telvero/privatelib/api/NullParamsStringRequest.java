/*
 * Volley StringRequest built with no URL or listeners through the three-argument constructor,
 * which uses GET; getParams returns null so no form parameters are added.
 */
package com.telvero.privatelib.api;

import com.android.volley.toolbox.StringRequest;

import java.util.Map;

class NullParamsStringRequest extends StringRequest {

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    protected NullParamsStringRequest() {
        super(null, null, null);
    }
}
