package com.obs.desktopclient.ui;

import javax.swing.JPasswordField;
import javax.swing.text.Document;

/**
 * This class is a password field that runs a shared initialization step from all of its
 * constructors.
 */
public class JEncryptedPasswordField extends JPasswordField
{
  /**
   * This is the default constructor for a JEncryptedPasswordField object.
   */
  public JEncryptedPasswordField()
  {
    super();
    // Runs after super, so the text, columns and document passed in are already set on the field.
    init();
  }
  
  /**
   * This is a constructor for a JEncryptedPasswordField object.
   */
  public JEncryptedPasswordField(String text)
  {
    super(text);
    init();
  }
  
  /**
   * This is a constructor for a JEncryptedPasswordField object.
   */
  public JEncryptedPasswordField(int columns)
  {
    super(columns);
    init();
  }
  
  /**
   * This is a constructor for a JEncryptedPasswordField object.
   */
  public JEncryptedPasswordField(String text, int columns)
  {
    super(text, columns);
    init();
  }
  
  /**
   * This is a constructor for a JEncryptedPasswordField object.
   */
  public JEncryptedPasswordField(Document doc, String txt, int columns)
  {
    // When doc is null, JPasswordField creates its own default document.
    super(doc, txt, columns);
    init();
  }
  
  /**
   * This method holds the initialization code that is run by all of the constructors.
   */
  private void init()
  {
    
  }
}
