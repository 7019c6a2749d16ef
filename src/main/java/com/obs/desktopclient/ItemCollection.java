/*
 * Wraps a collection of ServiceUploadConfig as an ErrorSource. It exposes the items along with a
 * fixed description and a class-wide kind constant, both taken from strings decoded once when the
 * class loads.
 */
package com.obs.desktopclient;

import java.util.Collection;

public class ItemCollection implements ErrorSource{
  public static final String kind;
  
  /**
   * The caller's collection is stored and returned by reference, so changes on either side are
   * shared.
   */
  private Collection<ServiceUploadConfig> items;
  
  public String getDescription() {
    return strings[1];
  }
  
  public ItemCollection(Collection<ServiceUploadConfig> items) {
    this.items = items;
  }
  
  public Collection<ServiceUploadConfig> getItems() {
    return items;
  }

  private static final String[] strings;
  
  // Decodes the class's string constants.
  static {
    
    final String[] s = new String[2];
    int count = 0;
    
    String packed = "";
    int packedLength = "".length();
    
    char chunkLength = '\u0014';
    int offset = -1;
    do {
      offset++;
      char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int key;
        switch (pos % 7) {
          case 0: key = 11; break;
          case 1: key = 60; break;
          case 2: key = 40; break;
          case 3: key = 86; break;
          case 4: key = 105; break;
          case 5: key = 44; break;
          default: key = 16; break;
        }
        chars[pos] = (char)(chars[pos] ^ (86 ^ key));
      }
      s[count++] = new String(chars).intern();
      offset += chunkLength;
      if (offset < packedLength) {
        chunkLength = packed.charAt(offset);
      }
    } while (offset < packedLength);
    
    strings = s;
    
    // kind is assigned only after the strings array is filled; it takes the first decoded entry,
    // while getDescription returns the second.
    kind = strings[0];
  }

}
