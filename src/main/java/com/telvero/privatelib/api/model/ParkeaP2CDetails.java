/*
 * Holds one reference string as a plain public field and has no behaviour.
 */
package com.telvero.privatelib.api.model;

public class ParkeaP2CDetails {
    public String Parkea_p2c_reference;
}
