/*
 * Runnable that invokes the main method found by Bootstrap.launchApp on the worker thread, passing
 * Bootstrap.appArgs as its single String[] argument. It reads Bootstrap's static fields directly,
 * so launchApp must set them before starting the thread. Errors are printed and then passed to
 * Bootstrap.reportFatal, which ends the JVM.
 */
package com.obs.desktopclient.bootstrap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * call reflective method on new thread
 */
final class ReflectiveRunner implements Runnable {

    /**
     * Invoked with a null receiver, so it must be a static method taking one String[].
     */
    final Method target;
    private static final String messages[] = new String[4];
    static {
        {
            // Same chunk-and-XOR scheme as Bootstrap's table, with its own keys, filling four
            // entries.
            int count = 0;
            String data = "";
            int pos = -1;
            int dataLength = data.length();
            char partLength = '.';
            while (true) {
                pos++;
                char[] chars = data.substring(pos, pos + partLength).toCharArray();
                int n = chars.length;
                for (int i = 0; n > i; i++) {
                    int j = i % 7;
                    chars[i] = (char) (chars[i] ^ (113 ^ (j != 0 ? j != 1 ? j != 2 ? j != 3 ? j != 4 ? j != 5 ? 82 : 4 : 87 : 102 : 96 : 68 : 65)));
                }
                String str = new String(chars).intern();
                messages[count++] = str;
                if ((pos += partLength) >= dataLength)
                    break;
                partLength = data.charAt(pos);
            }
            data = "";
            pos = -1;
            dataLength = data.length();
            partLength = ',';
            while (true) {
                pos++;
                char[] chars = data.substring(pos, pos + partLength).toCharArray();
                int n = chars.length;
                for (int i = 0; n > i; i++) {
                    int j = i % 7;
                    chars[i] = (char) (chars[i] ^ (52 ^ (j != 0 ? j != 1 ? j != 2 ? j != 3 ? j != 4 ? j != 5 ? 82 : 4 : 87 : 102 : 96 : 68 : 65)));
                }
                String str = new String(chars).intern();
                messages[count++] = str;
                if ((pos += partLength) >= dataLength)
                    break;
                partLength = data.charAt(pos);
            }
        }
    }

    ReflectiveRunner(Method target) {
        this.target = target;
    }

    /**
     * 별도 스레드에서 메소드 실제 실행 위함
     */
    public void run() {
        // The isolated loader becomes this thread's context loader, so application code that looks
        // classes up through the context loader resolves them there.
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(Bootstrap.classLoader);
            // The array is wrapped in an Object[] so it reaches the method as one argument rather
            // than being spread as varargs.
            target.invoke(null, new Object[] {Bootstrap.appArgs});
        } catch (IllegalAccessException e) {
            // fatal error!!
            System.err.println(messages[0] + Bootstrap.mainClassName);
            System.err.println(e.getMessage());
            e.printStackTrace();
            Bootstrap.reportFatal(messages[3]
                    + Bootstrap.context.getInstallDir(), e);
        } catch (InvocationTargetException e) {
            // fatal error!!
            System.err.println(messages[2] + Bootstrap.mainClassName);
            System.err.println(e.getMessage());
            e.printStackTrace();
            // getCause hands reportFatal the exception thrown by the application's main rather
            // than the reflection wrapper.
            Bootstrap.reportFatal(messages[1]
                    + Bootstrap.context.getInstallDir(), e.getCause());
        } finally {
            // Reached only when the invoked method returns or throws something not caught above,
            // since reportFatal exits the JVM.
            Thread.currentThread().setContextClassLoader(old);
        }
    }
}
