package com.obs.desktopclient.ui;

import com.obs.desktopclient.utils.Environment;
import com.obs.utils.Logger;

import java.awt.Component;
import java.awt.Graphics;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.table.TableCellRenderer;

/**
 * Renders table header cells as centred text with a triangle whose direction shows the sort order,
 * and whose size shows that column's position among the row sorter's sort keys. The sort keys are
 * read through reflection by method name. On Apple systems no icon is shown.
 */
@SuppressWarnings("serial")
public class BaseTableHeaderRenderer extends JLabel implements
        TableCellRenderer
{
    private static Logger LOG = new Logger(BaseTableHeaderRenderer.class.getName());

    /**
     * A single icon instance is reused for every cell and changed in place before each return.
     */
    protected SortIcon sortIcon = new SortIcon(6);
    
    public BaseTableHeaderRenderer()
    {
        setBackground(UIManager.getColor("Button.background"));
        setOpaque(true);
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        setHorizontalAlignment(SwingConstants.CENTER);
        setHorizontalTextPosition(SwingConstants.LEADING);
    }
    
    public Component getTableCellRendererComponent(JTable table, 
                Object value, boolean isSelected, boolean hasFocus,    
                int row, int column)
    {
        // Header values must be Strings; any other type throws `ClassCastException` here.
        setText((String)value);
        setIcon(getSortIcon(table,column));
        return this;
    }
    
    protected Icon getSortIcon(final JTable table, final int column)
    {
        // No icon is given when there is no table, no row sorter or no sort keys, and always none
        // on Apple.
        if (Environment.isApple()) return null;
        
        if (table == null || table.getRowSorter() == null) return null;

        final List sortKeys = table.getRowSorter().getSortKeys();
        if (sortKeys == null || sortKeys.size() == 0) return null;
        
        int priority = 0;
        for (Object sortKey : sortKeys)
        {
            try
            {

                // Reads the column and order by calling `getColumn` and `getSortOrder` through
                // reflection; any failure is logged and the loop moves on to the next key with the
                // priority still incremented.
                final Integer col = (Integer)sortKey.getClass().getMethod("getColumn").invoke(sortKey);
                if (col == column)
                {
                    sortIcon.setPriority(priority);

                    // Ascending draws an upward (NORTH) triangle; any other order, including
                    // unsorted, draws a downward one.
                    boolean ascending = sortKey.getClass().getMethod("getSortOrder").invoke(sortKey).toString().equals("ASCENDING");
                    sortIcon.setSortOrder(ascending? SwingConstants.NORTH : SwingConstants.SOUTH);
                    return sortIcon;
                }
                
            }
            catch (Exception ex)
            {
                LOG.error("Error in sort setup: " + ex.getMessage(), ex);
            }
            priority++;
        }
            
        return null;
    }
    
    class SortIcon implements Icon, SwingConstants
    {
        private int baseSize;
        private int size;
        private int direction;
        private BasicArrowButton iconRenderer;
        /**
         * Scale factors by sort priority, from first key to seventh; there are only seven entries.
         */
        private double[] sizePercentages = { 1.00, 0.85, 0.70, 0.55, 0.40, 0.25, 0.10 };
       
        public SortIcon(int size)
        {
            this.size = size;
            this.baseSize = size;
            this.iconRenderer = new BasicArrowButton(direction);
        }
        
        public void setPriority(int priority)
        {
            // Example with base size 6: priority 0 gives 6 pixels, priority 1 gives (int)(6 ×
            // 0.85) = 5, priority 2 gives (int)(6 × 0.70) = 4.
            size = (int)(baseSize * sizePercentages[priority]);
        }
            
        public void setSortOrder(int direction)
        {
            this.direction = direction;
        }
    
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // The arrow button is used only for its triangle-drawing routine; the direction and
            // size come from the icon's current fields.
            iconRenderer.paintTriangle(g,x,y,size,direction,true);
        }
    
        public int getIconWidth() 
        { 
            return size; 
        }
    
        public int getIconHeight() 
        { 
            // Height is half the width, rounded down: size 5 gives 2.
            return size/2; 
        }
    }
}
