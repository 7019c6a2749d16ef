package com.obs.desktopclient.utils;

import com.obs.utils.Logger;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Hands work to the user's desktop, such as opening a web page in the default browser.
 */
public final class DesktopUtils {
   private static Logger LOG = new Logger(DesktopUtils.class.getName());

   private DesktopUtils() {
   }

   /**
    * Opens the URL in the default browser. Where the desktop cannot browse, this is only logged.
    */
   public static void launchUrl(URL url) throws IOException, URISyntaxException {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
         Desktop.getDesktop().browse(url.toURI());
      } else {
         LOG.error("No browser available to open " + url);
      }
   }
}
