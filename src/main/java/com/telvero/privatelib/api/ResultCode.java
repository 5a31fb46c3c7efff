/*
 * Declares no fields or methods, so it holds nothing at runtime.
 */
package com.telvero.privatelib.api;

public class ResultCode {
}
