/*
 * Pairs a city with a selected flag, which CitiesAutoCompleteAdapter shows as a checkmark on that
 * row.
 */
package com.welreria.library.view;

import com.telvero.privatelib.api.QueryLoginCityResponse;

public class CitiesAutoCompleteItem {

    public QueryLoginCityResponse.City city;
    public boolean selected;

    public CitiesAutoCompleteItem(QueryLoginCityResponse.City city, boolean selected) {
        this.city = city;
        this.selected = selected;
    }
}
