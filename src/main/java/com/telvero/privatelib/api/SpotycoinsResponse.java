/*
 * Response type with no fields, so Gson keeps nothing from a reply mapped onto it.
 */
package com.telvero.privatelib.api;

public class SpotycoinsResponse {
}
