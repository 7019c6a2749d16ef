/*
 * Sizes a component's font so that a given number of characters fits its current size. The
 * constructor registers the observer as a ComponentListener and runs one adjustment at once. After
 * that, each resize queues run() on the Swing event thread. run() calls adjustFont(), which asks
 * calculateFont() for a new size and applies it. calculateFont() steps the size one point at a
 * time and uses calcReqDisplaySizeForFont() and compare() to judge each candidate against the
 * component's width and height.
 */
package com.obs.desktopclient.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.SwingUtilities;

public class ComponentObserver implements ComponentListener, Runnable
{
	/**
	 * Largest font size calculateFont() may return; a larger result gives null and the font is
	 * left unchanged.
	 */
	static final int FONT_SIZE_UPPER_LIMIT = 300;
	/**
	 * Smallest font size calculateFont() may return; a smaller result gives null.
	 */
	static final int FONT_SIZE_LOWER_LIMIT = 4;
	
	/**
	 * Characters measured when sizing for general text. Lower-case letters are also measured as
	 * capitals in calcReqDisplaySizeForFont().
	 */
	private static final char CHARS_ALPHANUM_ENGLISH[] =
	{   
		'`', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '-', '=',
		'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p', '[', ']', '\\',
		'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', ';', '\'',
		'z', 'x', 'c', 'v', 'b', 'n', 'm', ',', '.', '/',
	};
	private static final char CHARS_NUMERIC[] = 
	{ 	
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'
	};
	private static final int CHARACTERS_CASE_DELTA = 32; // 'a' - 'A' = 32

    /**
     * Component whose font is resized; it is also the source of the FontMetrics for every
     * measurement.
     */
    final Component _componentObserved;
    /**
     * Number of widest-character cells the text must fit across the component's width.
     */
    final int _nDisplaySizeInCharsCount;
    final boolean _bIsForNumericCharsOnly;

    /**
     * Registers for resize events and sizes the font once right away, so the component is fitted
     * before any resize happens.
     */
    public ComponentObserver(Component componentToObserve, int nDisplaySizeInCharsCount, boolean bIsForNumericCharsOnly)
    {
    	_componentObserved = componentToObserve;
    	_nDisplaySizeInCharsCount = nDisplaySizeInCharsCount;
        _bIsForNumericCharsOnly = bIsForNumericCharsOnly;
        _componentObserved.addComponentListener(this);
        run();
    }

    public void componentResized(ComponentEvent e)
    {
    	// Deferred to the event thread so the font change runs after the resize has been
    	// processed.
    	SwingUtilities.invokeLater(this);
    }

    public void componentMoved(ComponentEvent e)
    {
    	//DO NOTHING
    }

    public void componentShown(ComponentEvent e)
    {
    	//DO NOTHING
    }

    public void componentHidden(ComponentEvent e)
    {
    	//DO NOTHING
    }

    public void run()
    {
        adjustFont();
    }

	private void adjustFont()
	{
		if (_componentObserved == null)
        	return;

        //Compute a new Font that maximize on the Font height without causing it to wrap on the "width"
        Font newFont = calculateFont(_componentObserved.getFont(), _componentObserved.getSize());
        
        if(newFont != null)
        	_componentObserved.setFont(newFont);
	}
	
	/**
	 * Grows the font while the text still fits with room to spare; otherwise shrinks it until it
	 * fits. Example of growing from 12 where 16 is the first size without spare room: 13, 14 and
	 * 15 each pass, 16 fails, and 15 is returned. Example of shrinking from 20 where 18 is the
	 * first size that fits: 19 fails, 18 passes, and 18 is returned.
	 */
	private Font calculateFont(Font fontCur, Dimension dimComponentSize) 
	{
		Dimension dimTextSize = calcReqDisplaySizeForFont(fontCur);
		float fltFontSizeToUse = 0;
		
		// An exact fit (compare gives 0) also takes the shrink branch, so at least one point is
		// removed.
		if(ComponentObserver.this.compare(dimComponentSize, dimTextSize) > 0)//Font to smaller, grow till otherwise
		{
			float fltNextFontSizeToTry = fontCur.getSize2D();
			do
			{
				// Records the last size known to fit before trying the next one, so the loop ends
				// with the largest passing size.
				fltFontSizeToUse = fltNextFontSizeToTry;
				
				fltNextFontSizeToTry++;
				Font fontToTry = fontCur.deriveFont(fltNextFontSizeToTry);
				dimTextSize = calcReqDisplaySizeForFont(fontToTry);
				
			}while(ComponentObserver.this.compare(dimComponentSize, dimTextSize) > 0 && fltNextFontSizeToTry <= FONT_SIZE_UPPER_LIMIT );
		}
		else//Font to larger, shrink till otherwise
		{
			float fltNextFontSizeToTry = fontCur.getSize2D();
				
			do
			{
				fltNextFontSizeToTry--;
				Font checkFont = fontCur.deriveFont(fltNextFontSizeToTry);
				dimTextSize = calcReqDisplaySizeForFont(checkFont);
						
			}while(ComponentObserver.this.compare(dimComponentSize, dimTextSize) < 0 && fltNextFontSizeToTry >= FONT_SIZE_LOWER_LIMIT);

			fltFontSizeToUse = fltNextFontSizeToTry;
		}
		
		if(fltFontSizeToUse < FONT_SIZE_LOWER_LIMIT || fltFontSizeToUse > FONT_SIZE_UPPER_LIMIT)
			return null;

		Font fontNew = fontCur.deriveFont(fltFontSizeToUse);
		return fontNew;
	}


	/**
	 * Width is the widest measured character times the display char count; height is one font
	 * line. Example: widest char 9 px and 8 chars gives 72 px wide.
	 */
	private Dimension calcReqDisplaySizeForFont(Font font) 
	{
    	FontMetrics clsFontMetrics = _componentObserved.getFontMetrics(font);
    	
    	char[] arrchars = _bIsForNumericCharsOnly ? CHARS_NUMERIC : CHARS_ALPHANUM_ENGLISH;
    	int nWidestCharWidth = 0;
    	int nCurCharWidth = 0;
    	for(int i = 0, len = arrchars.length; i < len; i++)
    	{
    		nCurCharWidth = clsFontMetrics.charWidth(arrchars[i]); 
    		nWidestCharWidth = nWidestCharWidth >= nCurCharWidth ? nWidestCharWidth : nCurCharWidth;
    		
    		//check also for capitals (upperCases) if required...
    		if(_bIsForNumericCharsOnly == false && (arrchars[i] >= 'a' && arrchars[i] <= 'z'))
    		{
    			// Subtracting 32 turns an ASCII lower-case letter into its capital, so both cases
    			// count toward the widest width.
    			nCurCharWidth = clsFontMetrics.charWidth((char)(arrchars[i] - CHARACTERS_CASE_DELTA));
    			nWidestCharWidth = nWidestCharWidth >= nCurCharWidth ? nWidestCharWidth : nCurCharWidth;
    		}
    	}
	    	
		return new Dimension(nWidestCharWidth * _nDisplaySizeInCharsCount, clsFontMetrics.getHeight());
	}

    /**
     * Returns -1 if the text overflows in either dimension, 1 if it fits with room in both, and 0
     * otherwise. Height is multiplied by the number of lines the width would wrap into. Example: a
     * 400x50 component with 300x20 text gives 1 line, so 1. With a 200-wide component, the 300 px
     * width alone gives -1.
     */
    private double compare(Dimension dimComponentSize, Dimension dimOfNewFontSizeToTry) 
    {
	    	double numOfLines = dimOfNewFontSizeToTry.getWidth() / dimComponentSize.getWidth();
	    	numOfLines = Math.ceil(numOfLines);
	    	
	    	double dblNewTextWidth	= dimOfNewFontSizeToTry.getWidth();
	    	double dblNewTextHeight	= dimOfNewFontSizeToTry.getHeight() * numOfLines;
	    	
	    	// at least one of its dimensions does not suite viewport
	    	// continue with smaller font size
	    	if(dimComponentSize.getWidth() < dblNewTextWidth || dimComponentSize.getHeight() < dblNewTextHeight)
	    		return -1;
	    	// both dimensions are smaller than viewport
	    	// continue with larger font size
	    	else if(dimComponentSize.getWidth() > dblNewTextWidth && dimComponentSize.getHeight() > dblNewTextHeight)
	    		return 1;
	    	else 
	    		return 0;
	    	
    }
}
