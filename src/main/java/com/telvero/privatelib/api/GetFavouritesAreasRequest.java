/*
 * Favourite-areas query that sends only the inherited BaseRequest fields.
 */
package com.telvero.privatelib.api;

public class GetFavouritesAreasRequest extends BaseRequest {
}
