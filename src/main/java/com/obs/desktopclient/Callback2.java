/*
 * Callback that receives updated proxy settings through its single onUpdate method.
 */
package com.obs.desktopclient;

public interface Callback2 {
   void onUpdate(ProxySettings settings);
}
