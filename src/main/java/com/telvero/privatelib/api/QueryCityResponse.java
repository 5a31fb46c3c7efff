/*
 * Empty response type: Gson maps any reply body to no fields.
 */
package com.telvero.privatelib.api;

public class QueryCityResponse  {
}
