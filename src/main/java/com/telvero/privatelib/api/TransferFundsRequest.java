/*
 * Builds the Gson body for moving funds to the account given under the "emailrecipient" key. The
 * body carries the user's password and the shopkeeper flag and amount.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class TransferFundsRequest extends BaseRequest {

    /**
     * transferAmount is an Integer and amountChargedByShopKeeper is an int, so only the transfer
     * amount can be null.
     */
    @SerializedName("amountrecipient")
    public Integer transferAmount;

    @SerializedName("emailrecipient")
    public String receiverAccount;

    @SerializedName("pass")
    public String userPassword;

    @SerializedName("isshopkeeperoperation")
    public int isShopKeeperOperation;

    @SerializedName("amountchargedbyshopkeeper")
    public int amountChargedByShopKeeper;

    public static TransferFundsRequest getRequest(Integer transferAmount, String receiverAccount, String userPassword, boolean isShopKeeperOperation, int amountChargedByShopKeeper)
    {
        TransferFundsRequest transferFundsRequest = new TransferFundsRequest();
        transferFundsRequest.transferAmount = transferAmount;
        transferFundsRequest.receiverAccount = receiverAccount;
        transferFundsRequest.userPassword = userPassword;
        // The server field is an int flag, so true becomes 1 and false becomes 0.
        transferFundsRequest.isShopKeeperOperation = isShopKeeperOperation ? 1 : 0;
        transferFundsRequest.amountChargedByShopKeeper = amountChargedByShopKeeper;
        return transferFundsRequest;

    }
}
