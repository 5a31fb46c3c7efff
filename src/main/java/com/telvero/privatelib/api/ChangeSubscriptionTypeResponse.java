/*
 * Gson target for the reply, reading only an integer result under key r.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ChangeSubscriptionTypeResponse {

	@SerializedName("r")
	public int result;
	

}
