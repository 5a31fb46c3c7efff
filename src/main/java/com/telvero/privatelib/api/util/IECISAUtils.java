/*
 * Declares an empty public utility class with no fields or methods.
 */
package com.telvero.privatelib.api.util;

public class IECISAUtils {
}
