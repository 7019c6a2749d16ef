package com.obs.scraper;

import java.io.Serializable;

/**
 * A parameter an upload plugin asks the client for (UploadPlugin.getClientParameters).
 */
public class Parameter implements Serializable
{
}
