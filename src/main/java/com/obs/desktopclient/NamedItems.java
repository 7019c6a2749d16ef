/*
 * Mutable holder of a name, a raw set of items and an active flag. copy() gives a snapshot whose
 * set can be changed without touching the original.
 */
package com.obs.desktopclient;

import java.util.HashSet;
import java.util.Set;

public class NamedItems {
   private  String name;
   private  Set items;
   private boolean active;
  
  public NamedItems() {
    // items starts as an empty HashSet, but setItems can replace it with any Set or with null;
    // both copy() and toString() handle the null case.
    items = new HashSet();
  }
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  public Set getItems() {
    return items;
  }
  public void setItems(Set items) {
    this.items = items;
  }
  public boolean isActive() {
    return active;
  }
  public void setActive(boolean active) {
    this.active = active;
  }

  @Override
  public String toString() {
    // Puts the name between the first decoded prefix and a closing quote, then adds the second
    // prefix, the items and a closing brace.
    return strings[0] + name + '\'' +
        strings[1] + items +
        '}';
  }
  
  public NamedItems copy() {
    NamedItems copy = new NamedItems();
    copy.name = name;
    // The set itself is new, but it holds the same element objects, so changes made to an element
    // are still shared.
    copy.items = items != null ? new HashSet(items) : null;
    copy.active = active;
    return copy;
  }
  private static final String[] strings;
  // Decodes the class's string constants.
  static {
    final String[] s = new String[2];
    int count = 0;
    
    String packed = "";
    int packedLength = "".length();
    
    char chunkLength = '\u0018';
    int offset = -1;
    do {
      offset++;
      char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int key;
        switch (pos % 7) {
          case 0: key = 96; break;
          case 1: key = 77; break;
          case 2: key = 88; break;
          case 3: key = 91; break;
          case 4: key = 9; break;
          case 5: key = 116; break;
          default: key = 49; break;
        }
        chars[pos] = (char)(chars[pos] ^ (6 ^ key));
      }
      s[count++] = new String(chars).intern();
      offset += chunkLength;
      if (offset < packedLength) {
        chunkLength = packed.charAt(offset);
      }
    } while (offset < packedLength);
    strings = s;
  }
}
