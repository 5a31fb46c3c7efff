/*
 * Declares an empty class with no members or behavior.
 */
package com.welreria.library.utils;

public class CommonUIUtils {}
