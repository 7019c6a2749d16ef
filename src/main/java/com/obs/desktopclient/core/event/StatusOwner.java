package com.obs.desktopclient.core.event;

/**
 * Marks which task a status, progress or finished event belongs to; listeners compare owners by
 * identity.
 */
public class StatusOwner
{
}
