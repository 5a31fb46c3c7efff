/*
 * Package-private Gson TypeToken subclass that captures RateCounter as a generic type.
 */
package com.telvero.privatelib.api.model;

import com.google.gson.reflect.TypeToken;

class RateCounterTypeToken extends TypeToken<RateCounter>{
}
