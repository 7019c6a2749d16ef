package com.obs.desktopclient.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * The command line of the running JVM, executable first, as Environment re-executes it.
 */
public class UnixJavaVMArguments extends ArrayList<String> {

  /**
   * Reads the arguments from /proc/self/cmdline, where each one ends with a NUL byte. Returns null
   * where the system has no such file.
   */
  public static UnixJavaVMArguments current() throws IOException {
    Path cmdline = Paths.get("/proc/self/cmdline");
    if (!Files.exists(cmdline)) {
      return null;
    }
    UnixJavaVMArguments args = new UnixJavaVMArguments();
    for (String arg : new String(Files.readAllBytes(cmdline)).split("\0")) {
      args.add(arg);
    }
    return args;
  }
}
