/*
 * Service handler that also receives an app context and a service definition.
 */
package com.obs.desktopclient;

public interface ResultListener extends ServiceHandlerApi {
   void handle(AppContext3 context, ServiceDefinition definition);
}
