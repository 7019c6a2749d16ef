/*
 * Extends PathProvider with a single refresh operation for implementers.
 */
package com.obs.desktopclient;

interface Resettable extends PathProvider {
   void refresh();
}
