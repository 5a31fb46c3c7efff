/*
 * Gson target for the car payment reply: a result code, message, new balance, a ThreeDSURL, the
 * operation number and the provider code.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ConfirmCarPaymentResponse {

	@SerializedName("r")
	public int result;

	@SerializedName("message")
	public String message;

	@SerializedName("newbal")
	public int newUserBalance;
	
	@SerializedName("ThreeDSURL")
	public String ThreeDSURL;

	@SerializedName("opnum")
	public String operationNumber;

	@SerializedName("cc_provider")
	public int ccProvider;

}
