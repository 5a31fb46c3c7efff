/*
 * Request for a page of the operation history: list type, start and end dates, and paging. The
 * fields are private, so getRequest is the way their values get set.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class QueryOperationListRequest extends BaseRequest{


    @SerializedName("typeoflist")
    private int historyType;

    @SerializedName("dateini")
    private String dateini;

    @SerializedName("dateend")
    private String dateend;

    @SerializedName("pageitems")
    private Integer itemsPerPage;

    @SerializedName("pagecurnumber")
    private Integer currentPageNumber;

    /**
     * The parameters put currentPageNumber before itemsPerPage, the reverse of the field order, so
     * swapped arguments still compile; both are Integers and may be null.
     */
    public static QueryOperationListRequest getRequest(int historyType, String dateini, String dateend, Integer currentPageNumber, Integer itemsPerPage) {

        QueryOperationListRequest req = new QueryOperationListRequest();
        req.historyType = historyType;
        req.dateini = dateini;
        req.dateend = dateend;
        req.currentPageNumber = currentPageNumber;
        req.itemsPerPage = itemsPerPage;

        return req;
    }
}
