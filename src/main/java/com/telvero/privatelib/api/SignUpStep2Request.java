/*
 * Builds the Gson body for the second sign-up call. getRequest copies the username, password,
 * country phone code and answers onto a new request, and the nested types give the answers their
 * JSON shape.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SignUpStep2Request extends BaseRequest {

    @SerializedName("bin")
    public String bin;

    @SerializedName("pass")
    public String password;

    @SerializedName("ccode")
    public Integer ccode;

    @SerializedName("questions")
    public Questions questions;

    /**
     * No argument is checked, so null values pass straight into the fields, and the username is
     * stored under the "bin" key.
     */
    public static SignUpStep2Request getRequest(String username, String password, Integer countryPhoneCode, Questions questions) {

        SignUpStep2Request signUpStep2Request = new SignUpStep2Request();
        signUpStep2Request.bin = username;
        signUpStep2Request.password = password;
        signUpStep2Request.ccode = countryPhoneCode;
        signUpStep2Request.questions = questions;
        return signUpStep2Request;
    }

    /**
     * Wraps the list so the JSON nests it as {"question": [...]}, and each entry holds integer
     * "idversion" and "value".
     */
    public static final class Questions {

        @SerializedName("question")
        public List<Question> questionList;
    }


    public static final class Question {

        @SerializedName("idversion")
        public int idVersion;

        @SerializedName("value")
        public int value;
    }
}
