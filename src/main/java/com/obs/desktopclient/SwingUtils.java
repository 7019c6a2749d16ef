/*
 * Static Swing helpers used across the client for look-and-feel setup, label-like text areas, text
 * centring, table row mapping and reflective creation of a one-element list. The reflection
 * targets, log messages and a user name used in a comparison all come from a string table decoded
 * in the static initialiser, before the logger is created. The file system view returned depends
 * on the current Windows user name, read through JNA's Advapi32 binding, or on the debug setting.
 * No instances are created; the private constructor blocks them.
 */
package com.obs.desktopclient;

import com.install4j.api.Util;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.alvotec.AppLog;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.ptr.IntByReference;

import java.awt.FontMetrics;
import java.awt.Point;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

public final class SwingUtils {

	private static final String[] strings;
	private SwingUtils() {}

	// Decode the string table.
	static {
		// Six slots are filled by two blocks sharing counter i, so the second block's entries
		// follow the first's.
		String[] ss = new String[6];
		int i = 0;
		
		String s = "";
		int l = s.length();
		char c = 21;
		int i2 = -1;
		// Each chunk's characters are XORed with a mask chosen by index modulo 7, combined with
		// the block's key. The first length is preset in c, and each later length is the character
		// before its chunk.
		for (;;) {
			int i3 = ++i2;
			char[] chars = s.substring(i3, i3 + c).toCharArray();
			char[] chars2 = chars;
			int i4 = chars.length;
			int i5 = 0;
			int i1 = '%';
			while (i4 > i5) {
				char[] chars1 = chars2;
				int i6 = i5;
				char c1 = chars1[i6];
				int i7 = i1;
				int i8 = i5;
				int i9 = (i8 % 7);
				int mask;
				switch (i9) {
				case 0:
					mask = '9';
					break;
				case 1:
					mask = '\"';
					break;
				case 2:
					mask = 20;
					break;
				case 3:
					mask = 'I';
					break;
				case 4:
					mask = 'b';
					break;
				case 5:
					mask = 'o';
					break;
				default:
					mask = '[';
				}
				int i10 = (mask ^ i7);
				chars1[i6] = (char) (c1 ^ i10);
				i5 = (i5 + 1);
				i1 = i7;
			}
			ss[i++] = new String(chars2).intern();
			i2 = i3 + c;
			if (i2 >= l) {
				break;
			}
			c = s.charAt(i2);
		}
		
		s = "";
		l = s.length();
		c = 24;
		i2 = -1;
		for (;;) {
			int i3 = ++i2;
			char[] chars = s.substring(i3, i3 + c).toCharArray();
			char[] chars2 = chars;
			int i4 = chars.length;
			int i5 = 0;
			int i1 = 125;
			while (i4 > i5) {
				char[] chars1 = chars2;
				int i6 = i5;
				char c1 = chars1[i6];
				int i7 = i1;
				int i8 = i5;
				int i9 = (i8 % 7);
				int mask;
				switch (i9) {
				case 0:
					mask = '9';
					break;
				case 1:
					mask = '\"';
					break;
				case 2:
					mask = 20;
					break;
				case 3:
					mask = 'I';
					break;
				case 4:
					mask = 'b';
					break;
				case 5:
					mask = 'o';
					break;
				default:
					mask = '[';
				}
				int i10 = (mask ^ i7);
				chars1[i6] = (char) (c1 ^ i10);
				i5 = (i5 + 1);
				i1 = i7;
			}
			ss[i++] = new String(chars2).intern();
			i2 = i3 + c;
			if (i2 >= l) {
				break;
			}
			c = s.charAt(i2);
		}
		
		strings = ss;
		logger = new AppLog(SwingUtils.class.getName());
	}
	private static AppLog logger;

	public static void installLookAndFeel() {
	    // Guard can skip the system look and feel; any failure while setting it is swallowed, and
	    // the current look and feel stays in place.
	    if (!Guard.skipLookAndFeel()) {
    		try
    		{
    			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    		}
    		catch (Exception e)
    		{
    		}
	    }

		// The JIDE customizer and extension are installed in every case, even when the system look
		// and feel was skipped or failed.
		LookAndFeelFactory.addUIDefaultsCustomizer(new UiDefaultsCustomizer());
		LookAndFeelFactory.installJideExtension(0);
	}

	public static JTextArea createTextArea(String msg) {
		JTextArea textarea = new JTextArea();

		textarea.setWrapStyleWord(true);
		textarea.setLineWrap(true);
		textarea.setEditable(false);
		// Borrowing a label's font and turning off opacity makes the area look like a wrapping
		// label on its parent's background.
		textarea.setFont(new JLabel().getFont());
		textarea.setOpaque(false);
		textarea.setText(msg);
		return textarea;
	}

	// Center the message within the given width and height.
	public static Point centeredTextPoint(String msg, FontMetrics metrics,
			int width, int height) {
		// Each half is truncated separately by integer division. For width 200, string width 60,
		// height 40 and font height 12, x = 100 - 30 = 70 and y = 20 + 6 = 26.
		int strWidth = SwingUtilities.computeStringWidth(metrics, msg);
		int x = width / 2 - strWidth / 2;
		int y = height / 2 + metrics.getHeight() / 2;
		return new Point(x, y);
	}

	/**
	 * Loads the class named by strings[0] and reads its public static field strings[3]. It then
	 * builds one instance of class strings[2] through its (int, that type) constructor, passing
	 * magic and the field value.
	 */
	public static List createInstanceList(int magic) {
		try {
			List instances = new ArrayList();
			Class typeClass = Class.forName(strings[0]);
			Field field = typeClass.getField(strings[3]);
			Object type = field.get(null);
			instances.add(Class.forName(strings[2]).getConstructor(
					new Class[] { int.class, typeClass }).newInstance(
					new Object[] { magic, type }));

			return instances;
		} catch (Exception e) {
			logger.error2(strings[4] + e.getMessage(), e);
			// Any reflection or constructor failure is logged with its message and yields an empty
			// list rather than an exception.
			List<Object> instances = new ArrayList<Object>();
			return instances;
		}
	}

	public static int toModelRow(JTable table, int r) {
	    // Guard can make the view index pass through unchanged; otherwise the table's sorter maps
	    // it to the model row.
	    if (Guard.useViewIndex())
	        return r;
	    else
	        return table.convertRowIndexToModel(r);
	}
	
    public static FileSystemView getFileSystemView() {
        // Returns a WindowsFileSystemView only for the case accepted by isAllowedWindowsUser, and
        // the platform default otherwise.
        if (isAllowedWindowsUser()) {
            return new WindowsFileSystemView();
        } else {
            return FileSystemView.getFileSystemView();
        }
    }
    
    private static boolean isAllowedWindowsUser() {
        String user = null;
        if (Util.isWindows()) {
            try {
                // The buffer holds 200 characters; GetUserNameW fills name and updates dwSize.
                IntByReference dwSize = new IntByReference(200);
                char[] name = new char[dwSize.getValue()];
                Advapi32.INSTANCE.GetUserNameW(name, dwSize);
                user = Native.toString(name);
            } catch (Throwable t) {
                // Any failure, including a native library that cannot load, is logged and leaves
                // user null.
                logger.error3(strings[1]);
            }
        }
        // equalsIgnoreCase(null) is false, so when no name was read only the debug setting can
        // make this true on Windows.
        return Util.isWindows() && (ProjectGenerator.isDebugEnabled() || strings[5].equalsIgnoreCase(user));
    }
}
