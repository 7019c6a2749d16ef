/*
 * java.net Authenticator that answers proxy challenges from ProxySettings. When the settings hold
 * no enabled credentials, it falls back to a modal dialog; it answers every other request with a
 * fixed user name and an empty password. Credentials entered in the dialog are written back to the
 * settings so later challenges reuse them. The method is synchronized, so only one dialog at a
 * time opens through this instance.
 */
package com.obs.desktopclient.proxy;

import com.obs.channels.desktop.http.ProxySettings;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyAuthenticator extends Authenticator {
  
  private ProxySettings settings; 
  
  private String username;
  private char[] password;
  
  private boolean promptShown = false;
  
  /**
   * settings stays null here, so proxy requests also get the default user name with an empty
   * password.
   */
  public ProxyAuthenticator() {    
  }
  
  public ProxyAuthenticator(ProxySettings settings) {
    this.settings = settings;
  }
  
  @Override
  protected synchronized PasswordAuthentication getPasswordAuthentication() {
    if (getRequestorType()==RequestorType.PROXY && settings != null) {
      loadProxyCredentials();
      
      // Returning null means no credentials are offered, for example after the dialog was
      // cancelled.
      if (username == null || password == null)
        return null;
      return new PasswordAuthentication(username, password);
    }
    else
    return new PasswordAuthentication(defaultUser, new char[] {});
  }
  
  public String getUsername() {
    return username;
  }
  
  public String getPassword() {
    // Returns a new String on each call, or null when no password is cached.
    return password != null ? new String(password) : null;
  }
  
  private void loadProxyCredentials() {
    // When the settings enable proxy authentication, their values win and are read again on every
    // challenge, replacing any cached pair.
    if (settings.isProxyEnabled() && settings.isProxyAuthenticationEnabled()) {
      this.username = settings.getProxyUsername();
      this.password = settings.getProxyCredentials().toCharArray();
    }
    else if (this.username == null || this.password == null) {
      // The dialog opens only when the cached pair is incomplete; because setModal comes before
      // setVisible, setVisible blocks until the user closes it.
      ProxyAuthDialog dialog = new ProxyAuthDialog();

      dialog.setModal(true);
      dialog.setVisible(true);
      this.username = dialog.getUsername();
      this.password = dialog.getPassword();

      boolean cancelled = dialog.cancelled;

      dialog.dispose();

      // On confirm, the pair is saved into the settings and authentication is enabled there; on
      // cancel, the cached pair is cleared so the next challenge prompts again.
      if (!cancelled) {
          settings.setProxyAuthenticationEnabled(true);
          settings.setProxyUsername(getUsername());
          settings.setProxyCredentials(getPassword());
      } else {
          this.username = null;
          this.password = null;
      }
    }
  }
  
  
  private static final String defaultUser;
  // Decodes the class's string constant.
  static {
    final char[] s = "".toCharArray();
    
    for (int idx = 0; idx < s.length; idx++) {
      int mask;
      switch (idx % 7) {
        case 0: mask = 4; break;
        case 1: mask = 4; break;
        case 2: mask = 31; break;
        case 3: mask = 38; break;
        case 4: mask = 21; break;
        case 5: mask = 111; break;
        default: mask = 56; break;
      }
      s[idx] = (char)(s[idx] ^ (82 ^ mask));
    }
        
    defaultUser = new String(s).intern();
  }
  
}
