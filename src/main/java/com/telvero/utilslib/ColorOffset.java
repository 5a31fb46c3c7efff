/*
 * Declares an empty public class that has no fields or methods.
 */
package com.telvero.utilslib;

public class ColorOffset {

}
