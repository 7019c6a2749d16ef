/*
 * Scales a colour's red, green and blue channels up or down by a factor, once or a given number of
 * times. The count overloads repeat the single-step methods, and the shortest overloads use
 * DEFAULT_FACTOR. Results are always opaque, since only the three channels reach the new Color.
 */
package com.obs.desktopclient.ui.utils;

import java.awt.Color;

public final class ColorUtils {
    
    /**
     * Written as a float literal, so it is about 0.69999999; a channel of 255 darkens to 178 and
     * 100 brightens to 142.
     */
    public static final double DEFAULT_FACTOR = 0.7F;
    
    public static Color brighter(Color colorIn) {
        return brighter(colorIn, DEFAULT_FACTOR);
    }
    
    public static Color brighter(Color colorIn, int nNumOfTimesToBrighten) {
        return brighter(colorIn, nNumOfTimesToBrighten, DEFAULT_FACTOR);
    }
    
    /**
     * A count of zero or less returns colorIn itself.
     */
    public static Color brighter(final Color colorIn, final int nNumOfTimesToBrighten, final double dblFactor) {
        Color colorOut = colorIn;
        for ( int i = 0, len = nNumOfTimesToBrighten; i < len; i++ ) {
            colorOut = brighter(colorOut, dblFactor);
        }
        return colorOut;
    }
    
    public static Color brighter(final Color colorIn, final double dblFactor) {
        int r = colorIn.getRed();
        int g = colorIn.getGreen();
        int b = colorIn.getBlue();

        /*
         * 1. black.brighter() should return grey
         * 2. applying brighter to blue will always return blue, brighter
         * 3. non pure color (non zero rgb) will eventually return white
         */
        final int i = (int) (1.0 / (1.0 - dblFactor));
        // i is the floor a channel can reach: for 0.7, 1 / 0.3 truncates to 3, so black becomes
        // (3, 3, 3).
        if ( r == 0 && g == 0 && b == 0) {
           return new Color(i, i, i);
        }
        // Small non-zero channels are lifted to i so they keep growing, e.g. red 1 becomes 3 then
        // 4, while zero channels stay zero.
        if ( r > 0 && r < i ) r = i;
        if ( g > 0 && g < i ) g = i;
        if ( b > 0 && b < i ) b = i;

        // Division is capped per channel, e.g. 200 / 0.7 gives 285, then 255.
        return new Color(Math.min((int)(r/dblFactor), 255),
                         Math.min((int)(g/dblFactor), 255),
                         Math.min((int)(b/dblFactor), 255));        
    }
    
    public static Color darker(Color colorIn) {
        return darker(colorIn, DEFAULT_FACTOR);
    }

    public static Color darker(Color colorIn, int nNumOfTimesToDarken) {
        return darker(colorIn, nNumOfTimesToDarken, DEFAULT_FACTOR);
    }
    
    public static Color darker(final Color colorIn, final int nNumOfTimesToDarken, final double dblFactor) {
        Color colorOut = colorIn;
        for ( int i = 0, len = nNumOfTimesToDarken; i < len; i++ ) {
            colorOut = darker(colorOut, dblFactor);
        }
        return colorOut;
    }
        
    /**
     * Products truncate toward zero, so repeated calls drive every channel to 0.
     */
    public static Color darker(final Color colorIn, final double dblFactor) {
        return new Color(Math.max((int)(colorIn.getRed() *dblFactor), 0),
                         Math.max((int)(colorIn.getGreen() *dblFactor), 0),
                         Math.max((int)(colorIn.getBlue() *dblFactor), 0));
    }
    
    private ColorUtils() {
    }

}
