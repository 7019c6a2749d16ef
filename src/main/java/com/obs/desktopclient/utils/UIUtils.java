package com.obs.desktopclient.utils;

import com.install4j.api.Util;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.obs.utils.Logger;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.ptr.IntByReference;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * This class will be used to handle general utilities for Swing UIs
 */
public final class UIUtils {
   private static Logger LOG = new Logger(UIUtils.class.getName());

   public static void installLookAndFeel() {

      // Linux keeps the default look and feel. A failure elsewhere is ignored and leaves the
      // current one in place.
      if (!Environment.isLinux()) {
         try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
         } catch (Exception e) {
            // ignore
         }
      }

      LookAndFeelFactory.UIDefaultsCustomizer uiDefaultsCustomizer = new LookAndFeelFactory.UIDefaultsCustomizer() {
         @Override
         public void customize(UIDefaults defaults) {
            defaults.put("JideTabbedPane.showFocusIndicator", Boolean.FALSE);
            defaults.put("JideTabbedPane.tabListBackground", Color.white);
            defaults.put("JideTabbedPane.tabInsets", new Insets(2, 4, 2, 4));
         }
      };

      // Registered before the extension is installed so these defaults apply to what it installs.
      LookAndFeelFactory.addUIDefaultsCustomizer(uiDefaultsCustomizer);
      LookAndFeelFactory.installJideExtension(0);
   }

   /**
    * Returns a word-wrapping, read-only, transparent text area in the label font, so long text
    * wraps where a JLabel would not.
    */
   public static JTextArea getWrappedLabel(String text) {

      JTextArea textArea = new JTextArea();
      textArea.setWrapStyleWord(true);
      textArea.setLineWrap(true);
      textArea.setEditable(false);

      // try to make these look like labels:
      textArea.setFont(new JLabel().getFont());
      textArea.setOpaque(false);
      textArea.setText(text);
      return textArea;
   }

   /**
    * Return the drawing position at which text is horizontally and vertically centered within an area of the given
    * size.
    *
    * @param text text
    * @param fm font metrics used to measure the text
    * @param innerWidth width of the area
    * @param innerHeight height of the area
    * @return the (x,y) coordinate at which to draw the text
    */
   public static Point centerText(String text, FontMetrics fm, int innerWidth, int innerHeight) {
      int textWidth = SwingUtilities.computeStringWidth(fm, text);
      // Uses integer halves. Example: width 100, text 30 gives x = 50 - 15 = 35; height 40, font
      // height 14 gives y = 20 + 7 = 27. y is a baseline, and x goes negative when the text is
      // wider than the area.
      int x = (innerWidth) / 2 - textWidth / 2;
      int y = (innerHeight) / 2 + fm.getHeight() / 2;
      return new Point(x, y);
   }

   /**
    * Returns a list of sort keys sorting the given column in descending order
    * 
    * @param column column to sort by
    * @return list of sort keys
    */
   public static List getSortKeys(int column) {
      // Sort types are reached by reflection. Any failure is logged and yields an empty list.
      // Otherwise the list holds exactly one key.
      try {
         List keys = new ArrayList();
         Class sortOrder = Class.forName("javax.swing.SortOrder");
         Object descendingSortOrder = sortOrder.getField("DESCENDING").get(null);

         keys.add(Class.forName("javax.swing.RowSorter$SortKey").getConstructor(int.class, sortOrder)
               .newInstance(column, descendingSortOrder));

         return keys;
      } catch (Exception ex) {
         LOG.error("Error in sorting setup: " + ex.getMessage(), ex);
      }

      // no sorter for some reason
      return new ArrayList();
   }
   
   /**
    * Converts a view row index to the model index; on Apple platforms the row is returned unchanged.
    * @param table table to convert rows to
    * @param row row index
    * @return converted row model index
    */
   public static int convertRowIndexToModel(JTable table, int row) {
      if(Environment.isApple())
         return row;
      return table.convertRowIndexToModel(row);
   }
   
   public static FileSystemView getDefaultFileSystemView() {
      // Each call creates a new view.
      if (isFixWindowsFileSystemView())
         return new RestrictedFileSystemView();
      return FileSystemView.getFileSystemView();
   }

   private UIUtils() {
   }

   private static boolean isFixWindowsFileSystemView() {

      String winUsername = null;

      // the restricted view is used when running under the service wrapper or as the "system" user
      if (com.install4j.api.Util.isWindows()) {
         try {
            // The buffer holds 200 chars, matching the size passed in.
            char[] buf = new char[200];
            Advapi32.INSTANCE.GetUserNameW(buf, new IntByReference(200));
            winUsername = Native.toString(buf);
         } catch (Throwable t) {
            // On failure winUsername stays null, and only the wrapper check decides.
            LOG.error("Could not get windows username.");
         }
      }

      return com.install4j.api.Util.isWindows()
            && (WrapperUtils.isWrapperActive() || "system".equalsIgnoreCase(winUsername));
   }
}
