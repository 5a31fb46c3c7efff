/*
 * Returns fixed answers: API URL change allowed, no language id.
 */
package com.telvero.utilslib;

public class FlavourUtils {
    static public boolean serverCanChangeAPIURL() {
        return true;
    }
    static public Integer getForcedLanguageId() {
        return null;
    }
}
