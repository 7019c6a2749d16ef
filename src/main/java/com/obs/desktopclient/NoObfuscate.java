package com.obs.desktopclient;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member that the obfuscator must keep under its own name, because it is reached by name.
 */
@Retention(RetentionPolicy.CLASS)
public @interface NoObfuscate {
}
