/*
 * Serializable type with no state, for places that require a serializable object but need no data
 * carried.
 */
package com.obs.desktopclient;

import java.io.Serializable;

public class EmptySerializable implements Serializable {
}
