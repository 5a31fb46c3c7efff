/*
 * Reply to a plate edit, identical to the reply for adding a plate.
 */
package com.telvero.privatelib.api;

public class ModifyLicensePlateResponse extends AddLicensePlateResponse
{

}
