package com.obs.desktopclient;

import java.util.TimerTask;

class CountdownTask extends TimerTask {
  final AppContext3 context;
  
  CountdownTask(AppContext3 appcontext) {
    this.context = appcontext;
  }

  private long remaining = 60L;

  @Override
  public void run() {
    if (this.remaining > 0L) {
      context.statusLog.append(new LogMessage(strings[1] + this.remaining + strings[0], context.messageType));
      --remaining;
    } else {
      AppContext3.log.info((Object) strings[2]);
      context.countdownElapsed(true);
      super.cancel();
      context.countdownTask = null;
    }

  }
  private static final String[] strings;
  // Decodes the class's string constants.
  static {
    final String[] s = new String[3];
    int count = 0;
    
    String packed = "";
    int packedLength = "".length();
    
    char chunkLength = '\u000b';
    int offset = -1;
    do {
      offset++;
      char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int key;
        switch (pos % 7) {
          case 0: key = 102; break;
          case 1: key = 27; break;
          case 2: key = 105; break;
          case 3: key = 8; break;
          case 4: key = 113; break;
          case 5: key = 91; break;
          default: key = 72; break;
        }
        chars[pos] = (char)(chars[pos] ^ (111 ^ key));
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
