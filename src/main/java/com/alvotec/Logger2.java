package com.alvotec;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Logger wrapper around Log4j.
 */
public class Logger2 {

    private Logger logger;

    private static final String[] messages;

    private static String configOverride;

    private static final String[] packagePrefixes;

    static {
        setConfigOverride("");
        String[] decoded = new String[15];
        int count = unpack("", 17, 40, decoded, 0);
        unpack("", 37, 107, decoded, count);
        messages = decoded;
        configureLogging();
        packagePrefixes = new String[] { messages[4], messages[13], messages[11], messages[8], messages[9] };
    }

    /**
     * Splits length-prefixed packed text into pieces, unscrambles each piece and stores it.
     *
     * @return the next free index in {@code out}
     */
    private static int unpack(String packed, int firstLength, int seed, String[] out, int index) {
        int length = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (seed ^ keyAt(j)));
            }
            out[index++] = new String(chars).intern();
            pos += length;
            if (pos >= packed.length()) {
                return index;
            }
            length = packed.charAt(pos);
            pos++;
        }
    }

    private static int keyAt(int j) {
        switch (j % 7) {
            case 0:
                return 118;
            case 1:
                return 76;
            case 2:
                return 7;
            case 3:
                return 77;
            case 4:
                return 112;
            case 5:
                return 6;
            default:
                return 90;
        }
    }

    public static void configureLogging() {
        try {
            String s = getConfigPath();
            try {
                if (s.length() > 0) {
                    PropertyConfigurator.configureAndWatch(s, getWatchIntervalMillis());
                }
            } catch (Exception e) {
                throw passThrough(e);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            Logger.getLogger(Logger2.class.getName()).error(messages[7], e2);
        }
    }

    public static void configureLogging(final Properties properties) {
        try {
            PropertyConfigurator.configure(properties);
        } catch (Exception e) {
            e.printStackTrace();
            BasicConfigurator.configure();
            Logger.getLogger(Logger2.class.getName()).error(messages[14], e);
        }
    }

    /**
     * Configure the Log4j logging framework
     *
     * @param path
     *            to the Log4j configuration
     */
    public static void configureLogging(String path) {
        try {
            URL configURL = Logger2.class.getClassLoader().getResource(path);
            PropertyConfigurator.configure(configURL);
        } catch (Exception e) {
            e.printStackTrace();
            BasicConfigurator.configure();
            Logger.getLogger(Logger2.class.getName()).error(messages[7], e);
        }
    }

    /**
     * Debug logger configuration
     *
     * @return config string
     */
    public static String describeConfig() {

        return messages[5]
                + getWatchIntervalMillis() + messages[3] + getConfigPath() + messages[0] + getRuntimeProfile();
    }

    public static String getConfigPath() {
        return StringUtil.defaultIfBlank(System.getProperty(messages[2]), "").trim();
    }

    public static String getRuntimeProfile() {
        return System.getProperty(messages[12]);
    }

    public static long getWatchIntervalMillis() {
        long interval = 60000L;
        try {
            interval = Long.parseLong(StringUtil.defaultIfBlank(System.getProperty(messages[6]), messages[1])) * 1000L;
        } catch (Exception e) {
            Logger.getLogger(Logger2.class.getName()).error(messages[10], e);
        }
        return interval;
    }

    /**
     * Removes stack trace lines of the filtered packages, also from the cause.
     *
     * @param t
     *            throwable to filter
     * @return filtered throwable
     */
    static public Throwable filterStackTrace(Throwable t) {
        if (t == null)
            return null;

        StackTraceElement[] elements = t.getStackTrace();
        List fes = new ArrayList();

        for (int i = 0; i < elements.length; i++) {
            StackTraceElement se_i = elements[i];
            String clazz = se_i.getClassName();
            if (isAppClass(clazz)) {
                fes.add(se_i);
            }
        }

        StackTraceElement[] filteredElements = new StackTraceElement[fes
                .size()];
        fes.toArray(filteredElements);

        t.setStackTrace(filteredElements);
        if (t.getCause() != null) {
            Throwable cause = filterStackTrace(t.getCause());
            t.getCause().setStackTrace(cause.getStackTrace());
        }

        return t;
    }

    /**
     * Construct a new logger
     *
     * @see org.apache.log4j.Logger
     * @param clazz
     *            logger name
     */
    public Logger2(String clazz) {
        logger = Logger.getLogger(clazz);
    }

    // Delegate methods:

    public Logger getRootLogger() {
        return Logger.getRootLogger();
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Debug, if enabled
     *
     * @see org.apache.log4j.Logger
     * @param o
     */
    public void debug(Object o) {
        logger.debug(o);
    }

    /**
     * Debug, if enabled
     *
     * @see org.apache.log4j.Logger
     * @param o
     * @param t
     */
    public void debug(Object o, Throwable t) {
        t = filterStackTrace(t);
        logger.debug(o, t);
    }

    /**
     * Trace, if enabled
     *
     * @see org.apache.log4j.Logger
     * @param o
     */
    public void trace(Object o) {
        logger.trace(o);
    }

    /**
     * Trace, if enabled
     *
     * @see org.apache.log4j.Logger
     * @param o
     * @param t
     */
    public void trace(Object o, Throwable t) {
        t = filterStackTrace(t);
        logger.trace(o, t);
    }

    /**
     * Info, if enabled
     *
     * @see org.apache.log4j.Logger
     * @param o
     */
    public void info(Object o) {
        logger.info(o);
    }

    /**
     * Info, if enabled
     *
     * @see org.apache.log4j.Logger
     * @param o
     * @param t
     */
    public void info(Object o, Throwable t) {
        t = filterStackTrace(t);
        logger.info(o, t);
    }

    /**
     * Warn, if enabled
     *
     * @see org.apache.log4j.Logger
     * @param o
     */
    public void warn(Object o) {
        logger.warn(o);
    }

    /**
     * Warn, if enabled
     *
     * @see org.apache.log4j.Logger
     * @param o
     * @param t
     */
    public void warn(Object o, Throwable t) {
        t = filterStackTrace(t);
        logger.warn(o, t);
    }

    /**
     * Error, if enabled
     *
     * @see org.apache.log4j.Logger
     * @param o
     */
    public void error(Object o) {
        logger.error(o);
    }

    /**
     * Error, if enabled
     *
     * @see org.apache.log4j.Logger
     * @param o
     * @param t
     */
    public void error(Object o, Throwable t) {
        t = filterStackTrace(t);
        logger.error(o, t);
    }

    /**
     * Fatal, if enabled
     *
     * @see org.apache.log4j.Logger
     * @param o
     */
    public void fatal(Object o) {
        logger.fatal(o);
    }

    /**
     * Fatal, if enabled
     *
     * @see org.apache.log4j.Logger
     * @param o
     * @param t
     */
    public void fatal(Object o, Throwable t) {
        t = filterStackTrace(t);
        logger.fatal(o, t);
    }

    /**
     * @return true if debug is enabled
     */
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    /**
     * @return true if trace is enabled
     */
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    private static boolean isAppClass(String clazz) {
        for (int i = 0; i < packagePrefixes.length; i++) {
            String package_i = packagePrefixes[i];
            if (clazz.startsWith(package_i)) {
                return false;
            }
        }
        return true;
    }

    public static void setConfigOverride(String _configOverride) {
        configOverride = _configOverride;
    }

    public static String getConfigOverride() {
        return configOverride;
    }

    private static Exception passThrough(Exception e) {
        return e;
    }
}
