/*
 * Mouse handler for a ThemedMenuItemUI that sets the menu item's hovered flag on enter, clears it
 * on exit and release, and repaints the item each time so its look follows the pointer.
 */
package com.obs.desktopclient;

import java.awt.event.MouseEvent;

import javax.swing.plaf.basic.BasicMenuItemUI;

class HoverMouseHandler
    extends BasicMenuItemUI.MouseInputHandler
{
    final ThemedMenuItemUI owner;

    HoverMouseHandler (ThemedMenuItemUI owner)
    {
        // MouseInputHandler is an inner class of BasicMenuItemUI, so its constructor needs the
        // enclosing UI instance given as owner.
        owner.super();
        this.owner = owner;
    }
    
    public void mouseEntered (MouseEvent event)
    {
        super.mouseEntered (event);
        this.owner.owner.hovered = true;
        this.owner.owner.repaint();
    }

    public void mouseExited (MouseEvent event)
    {
        super.mouseExited (event);
        this.owner.owner.hovered = false;
        this.owner.owner.repaint();
    }

    public void mouseReleased (MouseEvent event)
    {
        super.mouseReleased (event);
        // A release also clears the flag, so the item repaints unhighlighted after a click.
        this.owner.owner.hovered = false;
        this.owner.owner.repaint();
    }
}
