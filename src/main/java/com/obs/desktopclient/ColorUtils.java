package com.obs.desktopclient;

import java.awt.Color;

/*
 * Lightens or darkens colors by a factor, about 0.7 by default.
 */
public final class ColorUtils {

    public static final double defaultFactor = 0.699999988079071;

    /**
     * Lighten the supplied color.
     * @param color to manipulate
     * @return lightened new instance
     */
    public static Color lighten(Color color) {
        return lighten(color, defaultFactor);
    }

    /**
     * Lighten the supplied color a given number of times.
     * @param color to manipulate
     * @param times to apply method
     * @return lightened new instance
     */
    public static Color lighten(Color color, int times) {
        return lighten(color, times, defaultFactor);
    }

    /**
     * Lighten the supplied color a given number of times by a given factor.
     * @param color to manipulate
     * @param times to apply method
     * @param factor to divide by
     * @return lightened new instance
     */
    public static Color lighten(Color color, int times, double factor) {
        Color result = color;
        for (int i = 0; i < times; i++) {
            result = lighten(result, factor);
        }
        return result;
    }

    /**
     * Lighten the supplied color by a given factor.
     * @param color to manipulate
     * @param factor to divide by
     * @return lightened new instance
     */
    public static Color lighten(Color color, double factor) {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();

        int v = (int) (1 / (1 - factor));
        if (r == 0 && g == 0 && b == 0) {
            return new Color(v, v, v);
        }

        if (r > 0 && r < v)
            r = v;
        if (g > 0 && g < v)
            g = v;
        if (b > 0 && b < v)
            b = v;

        return new Color(Math.min((int) (r / factor), 255), Math.min((int) (g / factor), 255),
                Math.min((int) (b / factor), 255));
    }

    /**
     * Darken the supplied color.
     * @param color to manipulate
     * @return darkened new instance
     */
    public static Color darken(Color color) {
        return darken(color, defaultFactor);
    }

    /**
     * Darken the supplied color a given number of times.
     * @param color to manipulate
     * @param times to apply method
     * @return darkened new instance
     */
    public static Color darken(Color color, int times) {
        return darken(color, times, defaultFactor);
    }

    /**
     * Darken the supplied color a given number of times by a given factor.
     * @param color to manipulate
     * @param times to apply method
     * @param factor to multiply by
     * @return darkened new instance
     */
    public static Color darken(Color color, int times, double factor) {
        Color result = color;
        for (int i = 0; i < times; i++) {
            result = darken(result, factor);
        }
        return result;
    }

    /**
     * Darken the supplied color by a given factor.
     * @param color to manipulate
     * @param factor to multiply by
     * @return darkened new instance
     */
    public static Color darken(Color color, double factor) {
        return new Color(Math.max((int) (color.getRed() * factor), 0),
                Math.max((int) (color.getGreen() * factor), 0),
                Math.max((int) (color.getBlue() * factor), 0));
    }

    /** Suppress default constructor. */
    private ColorUtils() {
    }
}
