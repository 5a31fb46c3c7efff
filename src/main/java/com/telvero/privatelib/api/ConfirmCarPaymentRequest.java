/*
 * Request confirming payment for an off-street car operation. getRequest copies the zone id and
 * operation id and converts the operation type enum to its int value, so that enum must be
 * non-null. Then the inherited fill3DSData adds the ThreeDSDetails.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.utilslib.Enums;

public class ConfirmCarPaymentRequest extends Base3DSRequest {

	@SerializedName("g")
	public String offStreetZoneId;

	@SerializedName("ope_id")
	public String operationId;

	@SerializedName("ope_id_type")
	public int operationIdType;

	public static ConfirmCarPaymentRequest getRequest(String offStreetZoneId, String operationId, Enums.OffstreetCarOperationType operationIdType, ThreeDSDetails threeDsDetails) {
		ConfirmCarPaymentRequest out = new ConfirmCarPaymentRequest();
		out.offStreetZoneId = offStreetZoneId;
		out.operationId = operationId;
		out.operationIdType = operationIdType.getValue();
		out.fill3DSData(threeDsDetails);
		return out;
	}
	
}
