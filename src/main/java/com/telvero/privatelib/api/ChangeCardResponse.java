/*
 * Gson target for the card-change reply: a result code, the new balance and the masked card
 * number.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ChangeCardResponse {

	@SerializedName("r")
	public int result;
	
	@SerializedName("newbal")
	public int newbal;

	@SerializedName("masked_card_number")
	public String maskedCardNumber;

}
