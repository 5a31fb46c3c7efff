/*
 * Request for paying a fine; the constructor is private, so getRequest is the only way to build
 * one. It stamps the current time, takes the city id from its argument or else from
 * UserModel.single(), then adds ThreeDSDetails and Parkea P2C data through inherited fill methods.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.ParkeaP2CDetails;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.privatelib.api.model.UserModel;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ConfirmFinePaymentRequest extends BaseParkeaP2CRequest {

	@SerializedName("cityID")
	public int cityId;

	@SerializedName("f")
	public String fineNumber;

	@SerializedName("d")
	public String date;

	@SerializedName("q")
	public int quantityPaid;

	@SerializedName("q_vat")
	public Integer vat;

	@SerializedName("q_fee")
	public Integer fee;

	@SerializedName("q_total")
	public Integer total;

	@SerializedName("gps")
	public Location gps;

	private ConfirmFinePaymentRequest() {

	}

	public static ConfirmFinePaymentRequest getRequest(String fineNumber, int quantityPaid,
													   Integer cityId, ThreeDSDetails threeDsDetails, ParkeaP2CDetails parkeaP2CDetails) {
		ConfirmFinePaymentRequest out = new ConfirmFinePaymentRequest();

		out.fineNumber = fineNumber;
		// The pattern HHmmssddMMyy gives twelve digits with no separators: hour, minute, second,
		// day, month and two-digit year, in the default time zone.
		out.date = DateTimeFormat.forPattern("HHmmssddMMyy").print(new DateTime());
		out.quantityPaid = quantityPaid;

		if(cityId != null) {
			out.cityId = cityId;
		} else {
			// parseInt throws NumberFormatException if the stored city id is not a plain integer.
			out.cityId = Integer.parseInt(UserModel.single().getUserInfo().getCityId());
		}

		out.fill3DSData(threeDsDetails);
		out.fillParkeaP2CData(parkeaP2CDetails);
		return out;
	}

}
