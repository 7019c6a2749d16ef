package com.obs.desktopclient;

import java.util.Comparator;

class LengthDescComparator implements Comparator<String> {
  /**
   * <code>owner</code> is the containing list
   */
  final ListOwner owner;

  /**
   * Constructs <code>LengthDescComparator</code>
   *
   * @param owner is the containing list
   */
  LengthDescComparator(final ListOwner owner) {
    this.owner = owner;
  }

  public int compare(final String a, final String b) {
    return b.length() - a.length();
  }
}
