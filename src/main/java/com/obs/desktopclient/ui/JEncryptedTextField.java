package com.obs.desktopclient.ui;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * This class is a text field that runs a shared initialization step from all of its
 * constructors.
 */
public class JEncryptedTextField extends JTextField
{
  /**
   * This is the default constructor for a JEncryptedTextField object.
   */
  public JEncryptedTextField()
  {
    super();
    // Runs after super, so the text, columns and document passed in are already set on the field.
    init();
  }
  
  /**
   * This is a constructor for a JEncryptedTextField object.
   */
  public JEncryptedTextField(String text)
  {
    super(text);
    init();
  }
  
  /**
   * This is a constructor for a JEncryptedTextField object.
   */
  public JEncryptedTextField(int columns)
  {
    super(columns);
    init();
  }
  
  /**
   * This is a constructor for a JEncryptedTextField object.
   */
  public JEncryptedTextField(String text, int columns)
  {
    super(text, columns);
    init();
  }
  
  /**
   * This is a constructor for a JEncryptedTextField object.
   */
  public JEncryptedTextField(Document doc, String txt, int columns)
  {
    // When doc is null, JTextField creates its own default document.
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
