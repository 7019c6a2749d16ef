package com.obs.desktopclient;

/**
 * <p><code>SessionHandler</code> listens for logins</p>
 *
 */
class SessionHandler implements FieldValidator {

  /**
   * <code>app</code> is the main application
   */
  final AppContext app;

  /**
   * Constructs <code>SessionHandler</code>
   *
   * @param app is the main application
   */
  SessionHandler(final AppContext app) {
    this.app = app;
  }

  public void onLogin(final UserProfile user) {
    this.app.settings.setCompanyCode(user.getCompanyCode());
    this.app.settings.setUserName(user.getUserName());
    this.app.settings.setWikidRegistrationAccessToken(user.getWikidRegistrationAccessToken());
    this.app.loginCompleted();
  }
}
