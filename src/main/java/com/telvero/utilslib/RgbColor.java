/*
 * Declares an empty class with no fields or methods.
 */
package com.telvero.utilslib;

public class RgbColor {
}
