package com.telvero.privatelib.api;

/**
 * <peticion></peticion>
 */
public class GetPreferredPlatesRequest extends BaseRequest {
}
