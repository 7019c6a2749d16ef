/*
 * Shows a label whose text is driven by a countdown task that ticks once a second on one timer
 * shared by all instances, formatting with a MessageFormat built from the constructor text.
 * startCountdown schedules a CountdownTask2 with this label, a format and an optional callback,
 * and stop cancels that task and shows the idle text. setIdleText shows the new idle text at once
 * only when no task is running.
 */
package com.obs.desktopclient;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * 
 * <p>
 * <code> CountdownLabel</code> is a label whose text is updated
 * <p>
 * every second from a message format
 */
public class CountdownLabel extends JLabel {

	/**
	 * Static, so the tasks of every label run in turn on the one background thread of this Timer.
	 */
	private static Timer timer = new Timer();

	private static final String blankText = " ";

	private MessageFormat format;

	String idleText;

	TimerTask task;

	int mode = 0;
	
	public CountdownLabel(String subject, int aligment) {
		super(blankText, aligment);
		idleText = blankText;
		format = new MessageFormat(subject);
	}

	public CountdownLabel(Icon icon, int aligment, String subject) {
		super(blankText, icon,aligment);
		idleText = blankText;
		format = new MessageFormat(subject);
	}

	public CountdownLabel(Icon icon, String subject) {
        super(icon);
        idleText = blankText;
        format = new MessageFormat(subject);
    }
	
	public CountdownLabel(String text) {
		super(blankText);
		idleText = blankText;
		format = new MessageFormat(text);
	}

	public void stop() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		setText(idleText);
	}

	public void startCountdown(int addField) {
		startCountdown(addField, null);
	}

	public void startCountdown(int addField, Callback onFinish) {
		startCountdown(addField, onFinish, format);
	}

	public void startCountdown(int addField, Callback onFinish,
			MessageFormat format) {
		mode = addField;
		task = new CountdownTask2(this, format, onFinish);
		// A zero delay runs the first tick at once, then the task repeats every 1000 ms until
		// cancelled.
		timer.schedule(task, 0L, 1000L);
	}

	public String getIdleText() {
		return idleText;
	}

	public void setIdleText(String text) {
		idleText = text;
        // Only while no task is set, so a running countdown's text is not replaced.
        if (task == null) {
            setText(this.idleText);
        }
	}

}
