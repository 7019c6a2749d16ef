/*
 * Declares JNA bindings to the C library for process control, environment changes, sysctl queries,
 * stdio file reads and descriptor flags. Calls go through the shared LIBC instance, whose methods
 * map by name onto the matching native functions.
 */
package com.obs.desktopclient.utils;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.StringArray;
import com.sun.jna.ptr.NativeLongByReference;

public interface CLibrary extends Library {
	/**
	 * Wraps the native FILE pointer that fopen returns, so it can be passed to fseek, ftell, fread
	 * and fclose.
	 */
	public static class FILE extends PointerType {
		public FILE() {
		}

		public FILE(Pointer p) {
			super(p);
		}
	}


	/**
	 * Loads the C library once, when the interface is first initialised. If loading fails, that
	 * initialisation fails.
	 */
	public static final CLibrary LIBC = (CLibrary) Native.loadLibrary("c", CLibrary.class);

	/**
	 * These are command and flag values for fcntl: read the descriptor flags, set them, and the
	 * close-on-exec bit.
	 */
	public static final int F_GETFD = 1;
	public static final int F_SETFD = 2;
	public static final int FD_CLOEXEC = 1;

	// Define the symbols
	public int fork();
	public int kill(int pid, int sig);
	public int setsid();
	public int setuid(int uid);
	public int setgid(int gid);
	public int umask(int mode);
	public int getpid();
	public int getppid();
	public int chdir(String path); 
	public int execv(String path, StringArray argv);

	public int setenv(String name, String value, int overwrite);
	public int unsetenv(String name);

	public void perror(String string);
	public String strerror(int err);

	/**
	 * The oldlenp argument carries the buffer size in and the returned length out, by reference.
	 */
	public int sysctlbyname(String name, Pointer oldp, NativeLongByReference oldlenp, Pointer newp, NativeLong newlen);
	public int sysctl(int[] name, int namelen, Pointer oldp, NativeLongByReference oldlenp, Pointer newp, NativeLong newlen);
	public int sysctlnametomib(String name, Pointer mibp, NativeLongByReference sizep);
	
	public FILE fopen(String filename, String mode);
	public int fseek(FILE stream, long offset, int whence);
	public long ftell(FILE stream);
	public int fread(Pointer ptr, int size, int nmemb, FILE stream);
	public int fclose(FILE stream);

	public int getdtablesize();
	public int fcntl(int fd, int cmd);
	/**
	 * This is the three-argument form, used with commands such as F_SETFD that take a value.
	 */
	public int fcntl(int fd, int cmd, int arg);
}
