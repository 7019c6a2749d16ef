/*
 * Extends ServiceHandlerApi with a handle callback that takes a ClientContext and a ServicePlugin.
 */
package com.obs.desktopclient;

public interface ResponseHandler extends ServiceHandlerApi {

	void handle(ClientContext context, ServicePlugin servicePlugin);
}
