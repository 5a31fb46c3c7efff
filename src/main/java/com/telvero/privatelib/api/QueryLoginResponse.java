/*
 * Declares an empty login response type that has no fields for a parser to fill.
 */
package com.telvero.privatelib.api;

public class QueryLoginResponse {
}
