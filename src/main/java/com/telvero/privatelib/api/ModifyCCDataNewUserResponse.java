/*
 * Reply to the new-user card registration. It adds nothing to ChangeCardResponse, so the inherited
 * fields apply unchanged.
 */
package com.telvero.privatelib.api;

public class ModifyCCDataNewUserResponse extends ChangeCardResponse
{
}
