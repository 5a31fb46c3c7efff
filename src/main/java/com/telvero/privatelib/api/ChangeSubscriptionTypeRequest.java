/*
 * Request carrying a single subscription type; getRequest stores the numeric value of an
 * Enums.eSubscriptionType, which is sent under the JSON key subscription_type.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.utilslib.Enums;

public class ChangeSubscriptionTypeRequest extends BaseRequest {

	@SerializedName("subscription_type")
	public int subscriptionType;

	public static ChangeSubscriptionTypeRequest getRequest(Enums.eSubscriptionType subscriptionType) {
		ChangeSubscriptionTypeRequest out = new ChangeSubscriptionTypeRequest();
		out.subscriptionType = subscriptionType.getValue();
		return out;
	}


}
