/*
 * Gson-mapped reply to the first sign-up step: a result code, raw string values, and a nested list
 * of countries. Each country holds question groups whose questions carry a literal, a mandatory
 * flag and a list of URLs. Wrapper classes mirror each nested JSON level, so reaching a question
 * goes through countries.countryList, then questions, then questionList.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SignUpStep1Response {

    @SerializedName(value = "r")
    public int result;

    @SerializedName(value = "bin")
    public String bin;

    @SerializedName(value = "ccode")
    public String ccode;

    @SerializedName(value = "countries")
    public Countries countries;

    public final class Countries {

        @SerializedName(value = "country")
        public List<Country> countryList;

    }

    public final class Country {

        @SerializedName(value = "idcountry")
        public int idCountry;

        @SerializedName(value = "questions")
        public List<Questions> questions;

    }

    public final class Questions {

        @SerializedName(value = "question")
        public List<Question> questionList;

    }

    public static final class Question {

        @SerializedName(value = "idversion")
        public int idVersion;

        @SerializedName(value = "literal")
        public String literal;

        @SerializedName(value = "mandatory")
        public int mandatory;

        @SerializedName(value = "urls")
        public QuestionURL urls;

        /**
         * Only the value 1 counts as mandatory; 0, any other number or a missing key means
         * optional.
         */
        public boolean isMandatory() {
            return mandatory == 1;
        }

    }

    public static final class QuestionURL {

        @SerializedName(value = "url")
        public List<String> urlList;

    }

}
