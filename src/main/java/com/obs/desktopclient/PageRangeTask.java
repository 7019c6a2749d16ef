/*
 * A TaskBase<Integer> that reports progress as a range: each process call passes the first and
 * last integer of the current batch to the dispatcher under a fixed key. submit runs the task
 * itself on Dispatcher's shared executor.
 */
package com.obs.desktopclient;

import java.util.List;

class PageRangeTask extends TaskBase<Integer> {
  PageRangeTask(Dispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }
  
  final Dispatcher dispatcher;
 
  @Override
  public void process(List<Integer> chunks) {
    // chunks must not be empty; with one element, the start and end of the range are the same
    // value.
    this.dispatcher.reportRange(key, chunks.get(0), chunks.get(chunks.size() - 1));
  }

  @Override
  protected void submit() {
    Dispatcher.executor.executeAll(new Runnable[]{this});
  }
  
  private static final String key;
  // Decodes the class's string constant.
  static {
    final char[] s = "".toCharArray();
    
    for (int idx = 0; idx < s.length; idx++) {
      int mask;
      switch (idx % 7) {
        case 0: mask = 38; break;
        case 1: mask = 92; break;
        case 2: mask = 68; break;
        case 3: mask = 120; break;
        case 4: mask = 22; break;
        case 5: mask = 68; break;
        default: mask = 44; break;
      }
      s[idx] = (char)(s[idx] ^ (49 ^ mask));
    }
        
    key = new String(s).intern();
  }
}
