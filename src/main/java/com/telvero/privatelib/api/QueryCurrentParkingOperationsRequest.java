/*
 * Request with no fields of its own; getRequest returns a fresh instance carrying only what
 * BaseRequest holds.
 */
package com.telvero.privatelib.api;

public class QueryCurrentParkingOperationsRequest extends BaseRequest {


    public static QueryCurrentParkingOperationsRequest getRequest() {
        QueryCurrentParkingOperationsRequest qcpoRequest = new QueryCurrentParkingOperationsRequest();

        return qcpoRequest;
    }
    
    
}
