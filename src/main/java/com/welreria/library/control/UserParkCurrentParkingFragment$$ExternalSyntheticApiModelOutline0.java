/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package com.welreria.library.control;

public final class UserParkCurrentParkingFragment$$ExternalSyntheticApiModelOutline0 {
}
