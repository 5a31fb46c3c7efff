/*
 * Marker type that implements Serializable and has no fields or methods.
 */
package com.telvero.privatelib.api;

import java.io.Serializable;

public class TicketReceiptExtra implements Serializable {
}
