/*
 * Wraps a log4j Logger named at construction and forwards each level call to it, and the overloads
 * taking a Throwable first remove stack frames whose class names start with any excluded prefix,
 * walking down the cause chain. Static initialization has a fixed order: it decodes a message
 * table, then configures log4j from a property-named file with periodic reloading, then builds the
 * prefix list from table entries. The other static configure methods set log4j up from Properties
 * or a classpath resource instead, and fall back to BasicConfigurator on failure.
 */
package com.belriza;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LogWrapper {
  private Logger logger;

  public LogWrapper(String name) {
    this.logger = Logger.getLogger(name);
  }

  public Logger getRootLogger() {
    return Logger.getRootLogger();
  }

  public Logger getLogger() {
    return this.logger;
  }

  public void debug(Object msg) {
    this.logger.debug(msg);
  }

  public void debug(Object msg, Throwable t) {
    // The throwable is trimmed in place before log4j sees it, so the caller's own reference also
    // ends up with the shortened trace.
    this.logger.debug(msg, filterStackTrace(t));
  }

  public void trace(Object msg) {
    this.logger.trace(msg);
  }

  public void trace(Object msg, Throwable t) {
    this.logger.trace(msg, filterStackTrace(t));
  }

  public void info(Object msg) {
    this.logger.info(msg);
  }

  public void info(Object msg, Throwable t) {
    this.logger.info(msg, filterStackTrace(t));
  }

  public void warn(Object msg) {
    this.logger.warn(msg);
  }

  public void warn(Object msg, Throwable t) {
    this.logger.warn(msg, filterStackTrace(t));
  }

  public void error(Object msg) {
    this.logger.error(msg);
  }

  public void error(Object msg, Throwable t) {
    this.logger.error(msg, filterStackTrace(t));
  }

  public void fatal(Object msg) {
    this.logger.fatal(msg);
  }

  public void fatal(Object msg, Throwable t) {
    this.logger.fatal(msg, filterStackTrace(t));
  }

  public boolean isDebugEnabled() {
    return this.logger.isDebugEnabled();
  }

  public boolean isTraceEnabled() {
    return this.logger.isTraceEnabled();
  }

  /**
   * Class-name prefixes whose frames filterStackTrace drops, taken from five entries of the
   * decoded table.
   */
  private static final String[] excludedPrefixes;
  private static final String[] messages;
  private static String tag;

  static {
    // Both decoding loops share this array and the running count, so the second loop's entries
    // follow the first loop's; later code reads indexes up to 14.
    final String[] decoded = new String[15];
    int count = 0;
    String source = "";
    int sourceLength = "".length();
    char partLength = '\u0012';
    setTag("");
    int index = -1;
    // Each encoded part after the first is preceded by a character holding its length.
    while (true) {
      // Starting at -1 lets this increment land on 0 for the first part, and for every later part
      // it skips the length character.
      index++;
      final char[] chars = source.substring(index, index + partLength).toCharArray();
      for (int i = 0; i < chars.length; i++) {
        final int mask;
        switch (i % 7) {
          case 0:
            mask = 94;
            break;
          case 1:
            mask = 86;
            break;
          case 2:
            mask = 6;
            break;
          case 3:
            mask = 37;
            break;
          case 4:
            mask = 112;
            break;
          case 5:
            mask = 101;
            break;
          default:
            mask = 114;
            break;
        }
        // Each character is XORed with the loop constant combined with a mask chosen by position
        // modulo 7; the second loop uses its own constant.
        chars[i] = (char) (chars[i] ^ (74 ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      // Decoding stops once the index passes the end; otherwise the character now under the index
      // gives the next part's length.
      if ((index += partLength) >= sourceLength)
        break;
      partLength = source.charAt(index);
    }
    // The second loop reuses the same variables with its own source and first length, but count is
    // not reset.
    source = "";
    sourceLength = "".length();
    partLength = '\u0011';
    index = -1;
    while (true) {
      index++;
      final char[] chars = source.substring(index, index + partLength).toCharArray();
      for (int i = 0; i < chars.length; i++) {
        final int mask;
        switch (i % 7) {
          case 0:
            mask = 94;
            break;
          case 1:
            mask = 86;
            break;
          case 2:
            mask = 6;
            break;
          case 3:
            mask = 37;
            break;
          case 4:
            mask = 112;
            break;
          case 5:
            mask = 101;
            break;
          default:
            mask = 114;
            break;
        }
        chars[i] = (char) (chars[i] ^ (64 ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      if ((index += partLength) >= sourceLength)
        break;
      partLength = source.charAt(index);
    }
    messages = decoded;
    // messages must be assigned first, because getConfigFile and getWatchInterval read table
    // entries while configuring.
    configureWatched();
    // isIncludedClass reads this array, so frame filtering works only once static initialization
    // has finished.
    excludedPrefixes = new String[] { messages[6], messages[4], messages[0],
        messages[3], messages[12] };
  }

  /**
   * An empty trimmed path skips configuration; any failure is printed and logged rather than
   * thrown, and passThrough hands the inner exception back unchanged so the outer catch receives
   * it.
   */
  public static void configureWatched() {
    try {
      final String configFile = getConfigFile();
      try {
        if (configFile.length() > 0) {
          PropertyConfigurator.configureAndWatch(configFile, getWatchInterval());
        }
      } catch (final Exception e) {
        throw passThrough(e);
      }
    } catch (final Exception e) {
      e.printStackTrace();
      Logger.getLogger(LogWrapper.class.getName()).error(messages[1], e);
    }
  }

  public static void configureFromProperties(final Properties properties) {
    try {
      PropertyConfigurator.configure(properties);
    } catch (final Exception e) {
      e.printStackTrace();
      // The basic console setup is installed before the error is logged, so that message has an
      // appender.
      BasicConfigurator.configure();
      Logger.getLogger(LogWrapper.class.getName()).error(messages[9], e);
    }
  }

  public static void configureFromResource(final String resource) {
    try {
      // The resource name is resolved through this class's class loader.
      PropertyConfigurator
          .configure(LogWrapper.class.getClassLoader().getResource(resource));
    } catch (final Exception e) {
      e.printStackTrace();
      BasicConfigurator.configure();
      Logger.getLogger(LogWrapper.class.getName()).error(messages[1], e);
    }
  }

  /**
   * Joins labelled values: the watch interval in milliseconds, the configured file path and the
   * environment property.
   */
  public static String describeConfig() {
    final StringBuilder result = new StringBuilder();
    result.append(messages[14]).append(getWatchInterval())
        .append(messages[7]).append(getConfigFile())
        .append(messages[13]).append(getEnvValue());
    return result.toString();
  }

  public static String getConfigFile() {
    // A missing property is replaced by an empty default, then trimmed, and configureWatched
    // treats the zero-length result as no file.
    return StringUtil.orDefault(System.getProperty(messages[5]), "").trim();
  }

  public static String getEnvValue() {
    // Returns null when the property is unset.
    return System.getProperty(messages[10]);
  }

  public static long getWatchInterval() {
    // The property is in seconds; for example "30" gives 30 × 1000 = 30000 ms, and an unparseable
    // value is logged and leaves the 60000 ms default.
    long MILS_PER_SEC = 60L * 1000L;
    try {
      MILS_PER_SEC = Long
          .parseLong(StringUtil.orDefault(System.getProperty(messages[2]), messages[11]))
          * 1000L;
    } catch (final Exception a) {
      Logger.getLogger(LogWrapper.class.getName()).error(messages[8], a);
    }
    return MILS_PER_SEC;
  }

  /**
   * Keeps only frames whose class does not start with an excluded prefix, e.g. five frames with
   * two excluded leave three, then repeats this for the cause.
   */
  public static Throwable filterStackTrace(final Throwable t) {
    if (t == null)
      return null;
    final StackTraceElement[] steArray = t.getStackTrace();
    final List<StackTraceElement> newSteArray = new ArrayList<StackTraceElement>();
    for (int i = 0; i < steArray.length; i++) {
      final StackTraceElement ste = steArray[i];
      if (isIncludedClass(ste.getClassName()))
        newSteArray.add(ste);
    }
    final StackTraceElement[] array = new StackTraceElement[newSteArray.size()];
    newSteArray.toArray(array);
    t.setStackTrace(array);
    if (t.getCause() != null)
      t.getCause().setStackTrace(filterStackTrace(t.getCause()).getStackTrace());
    return t;
  }

  /**
   * Linear scan; the first matching prefix excludes the class.
   */
  private static boolean isIncludedClass(final String className) {
    for (int i = 0; i < excludedPrefixes.length; i++)
      if (className.startsWith(excludedPrefixes[i]))
        return false;
    return true;
  }

  public static void setTag(final String tagValue) {
    tag = tagValue;
  }

  public static String getTag() {
    return tag;
  }

  /**
   * Returns its argument unchanged, so a throw statement can rethrow the caught exception.
   */
  private static Exception passThrough(final Exception e) {
    return e;
  }
}
