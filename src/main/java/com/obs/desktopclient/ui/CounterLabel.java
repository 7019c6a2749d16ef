/*
 * Shows a once-per-second countdown in a label through a MessageFormat. When the count ends, it
 * shows a blank text and notifies an optional completion listener. All instances share one
 * java.util.Timer, so the ticks run on that timer's thread. Starting a new countdown cancels the
 * running one.
 */
package com.obs.desktopclient.ui;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.JLabel;

public class CounterLabel extends JLabel
{

  public interface CounterCompletionListener
  {
    public void onCounterComplete();
  }

  /**
   * Shared by every CounterLabel, so all countdowns tick on one background thread.
   */
  private static Timer TIMER = new Timer();

  private static final String BLANK = " ";

  private MessageFormat _format;

  private int _seconds = 0;

  private TimerTask _task;
  
  /**
   * Text shown when no countdown is running; setBlank() can replace it.
   */
  private String _blank = BLANK;

  public CounterLabel(String format, int alignment)
  {
    super(BLANK, alignment);
    this._format = new MessageFormat(format);
  }
  public CounterLabel(Icon image, int horizontalAlignment, String format)
  {
    super(BLANK, image, horizontalAlignment);
    this._format = new MessageFormat(format);
  }
  public CounterLabel(Icon image, String format)
  {
    super(image);
    this._format = new MessageFormat(format);
  }
  
  public CounterLabel(String format) {
    super(BLANK);
    this._format = new MessageFormat(format);
  }
  
  /**
   * Cancels any running countdown without calling the listener, then shows the blank text.
   */
  public void reset() {
    if (null != _task) {
      _task.cancel();
      _task = null;
    }
    setText(_blank);
  }
  
  public void start(int seconds) {
    start(seconds, null);
  }
  
  public void start(int seconds, CounterCompletionListener listener) {
    this.start(seconds, listener, _format);
  }
  
  /**
   * Schedules a task with no delay and a one-second period. Example: start(3) shows 3, 2 and 1 at
   * 0, 1 and 2 seconds. At 3 seconds it shows the blank text and calls the listener.
   */
  public void start(int seconds, CounterCompletionListener listener, MessageFormat format) {
    if (null != _task) {
      _task.cancel();
    }
    this._seconds = seconds;
    _task = new TimerTask() {
      @Override
      public void run()
      {
        if (_seconds > 0) {
          setText(format.format(new String[] {String.valueOf(_seconds)}));
          _seconds--;
        } else {
          setText(_blank);
          super.cancel();
          // Clears _task only if no newer countdown has replaced this one in the meantime.
          if (_task == this) {
            _task = null;
          }
          if (null != listener) {
            listener.onCounterComplete();
          }
        }
      }
    };
    TIMER.schedule(_task, 0, 1000);
  }

  public String getBlank()
  {
    return _blank;
  }

  public void setBlank(String blank)
  {
    this._blank = blank;
    // Updates the label right away only when idle; during a countdown the new blank text appears
    // when it ends.
    if (_task == null) {
      setText(_blank);
    }
  }
  
}
