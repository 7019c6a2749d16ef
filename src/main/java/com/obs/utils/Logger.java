/*
 * Wraps a log4j logger so that each logging call given a Throwable first strips reflection, Groovy
 * call-site and Spring AOP frames from its stack trace and from every cause below it. A static
 * initializer configures log4j on class load from the file named by the log4j.properties system
 * property, watching it at an interval taken from log4jReloadInterval. The other static loaders
 * reconfigure from a Properties object or a classpath resource, and on failure fall back to
 * BasicConfigurator. Each instance holds one named log4j logger and forwards each level to it.
 */
package com.obs.utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

public class Logger {

    private org.apache.log4j.Logger log4jLogger;
    /**
     * Class-name prefixes whose frames sanitize drops; the trailing dot makes the match cover only
     * these packages and their subpackages.
     */
    private static final String[] SANITIZED_PACKAGES = new String[]{"org.codehaus.groovy.reflection.", "org.codehaus.groovy.runtime.callsite.", "java.lang.reflect.", "sun.reflect.", "org.springframework.aop."};

    static {
        // Runs once when the class loads, so logging is configured before the first instance is
        // created.
        loadProperties();
    }

    public static void loadProperties() {
        try {
            String propertiesFile = getPropertiesFileName();
            // An empty trimmed name skips configuration entirely; unlike the other loaders, no
            // fallback is applied here.
            if (propertiesFile.length() > 0) {
                PropertyConfigurator.configureAndWatch(propertiesFile, getPropertiesReloadInterval());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            org.apache.log4j.Logger.getLogger(Logger.class.getName()).error("Error initializing log4j.", e);
        }
    }

    public static void loadProperties(Properties resourceName) {
        try {
            PropertyConfigurator.configure(resourceName);
        }
        catch (Exception e) {
            e.printStackTrace();
            BasicConfigurator.configure();
            org.apache.log4j.Logger.getLogger(Logger.class.getName()).error("Error initializing log4j.", e);
        }
    }

    public static void loadResource(String resourceName) {
        try {
            URL url = Logger.class.getClassLoader().getResource(resourceName);
            PropertyConfigurator.configure(url);
        }
        catch (Exception e) {
            e.printStackTrace();
            BasicConfigurator.configure();
            org.apache.log4j.Logger.getLogger(Logger.class.getName()).error("Error initializing log4j.", e);
        }
    }

    public static String getJavaCmdLineOption() {
        return "-Dlog4jReloadInterval=" + getPropertiesReloadInterval() + " -Dlog4j.properties=" + getPropertiesFileName() + " -Dlog4j.logfile=" + getLogFileName();
    }

    public static String getPropertiesFileName() {
        return (StringUtils.nullStringTo(System.getProperty("log4j.properties"), "").trim());
    }

    public static String getLogFileName() {
        return System.getProperty("log4j.logfile");
    }

    public static long getPropertiesReloadInterval() {
        long interval = 60000L;
        try {
            // The property is read as seconds and turned into milliseconds: "30" gives 30000, and
            // an unset property uses "60", giving 60000. A non-numeric value is logged and leaves
            // the 60000 default.
            interval = Long.parseLong(StringUtils.nullStringTo(System.getProperty("log4jReloadInterval"), "60")) * 1000;
        }
        catch (Exception e) {
            org.apache.log4j.Logger.getLogger(Logger.class.getName()).error("Error initializing log4j. Couldn't parse reload value.", e);
        }
        return interval;
    }

    // Strips reflection and proxy frames from the stack traces of t and its causes.
    public static Throwable sanitize(Throwable t) {
        if (t == null) {
            return null;
        }

        StackTraceElement[] trace = t.getStackTrace();
        List newTrace = new ArrayList();

        // Keeps the surviving frames in their original order.
        for (int i = 0; i < trace.length; i++) {
            StackTraceElement stackTraceElement = trace[i];
            boolean appClass = isApplicationClass(stackTraceElement.getClassName());

            if (appClass)
                newTrace.add(stackTraceElement);
        }

        StackTraceElement[] clean = new StackTraceElement[newTrace.size()];
        newTrace.toArray(clean);
        // Mutates the given Throwable in place; the same object is returned, not a copy.
        t.setStackTrace(clean);

        // The recursive call sanitizes the cause and then its own cause, so the walk stops at the
        // first throwable with no cause.
        if (t.getCause() != null) {
            t.getCause().setStackTrace(sanitize(t.getCause()).getStackTrace());
        }

        return t;
    }

    public Logger(String className) {
		log4jLogger = org.apache.log4j.Logger.getLogger(className);
    }

	public org.apache.log4j.Logger getRootLogger() {
        return org.apache.log4j.Logger.getRootLogger();
    }

	public org.apache.log4j.Logger getLogger() {
        return log4jLogger;
    }

	public void debug(Object message) {
		log4jLogger.debug(message);
    }

	/**
	 * sanitize returns null for a null Throwable, so these overloads still accept null.
	 */
	public void debug(Object message, Throwable e){
		log4jLogger.debug(message, sanitize(e));
    }

	public void trace(Object message){
		log4jLogger.trace(message);
    }

	public void trace(Object message, Throwable e){
		log4jLogger.trace(message, sanitize(e));
    }

	public void info(Object message){
		log4jLogger.info(message);
    }

	public void info(Object message, Throwable e){
		log4jLogger.info(message, sanitize(e));
    }

	public void warn(Object message){
		log4jLogger.warn(message);
    }

	public void warn(Object message, Throwable e){
		log4jLogger.warn(message, sanitize(e));
    }

	public void error(Object message){
		log4jLogger.error(message);
    }

	public void error(Object message, Throwable e){
		log4jLogger.error(message, sanitize(e));
    }

	public void fatal(Object message){
		log4jLogger.fatal(message);
    }

	public void fatal(Object message, Throwable e){
		log4jLogger.fatal(message, sanitize(e));
    }


	public boolean isDebugEnabled(){
		return log4jLogger.isDebugEnabled();
    }

	public boolean isTraceEnabled(){
		return log4jLogger.isTraceEnabled();
    }

    /**
     * Returns false as soon as any prefix matches; for example,
     * "sun.reflect.NativeMethodAccessorImpl" gives false and "com.obs.utils.Logger" gives true.
     */
    private static boolean isApplicationClass(String className) {
        for (int i = 0; i < SANITIZED_PACKAGES.length; i++) {
            String sanitizedPackage = SANITIZED_PACKAGES[i];
            if (className.startsWith(sanitizedPackage))
                return false;
        }

        return true;
    }
}
