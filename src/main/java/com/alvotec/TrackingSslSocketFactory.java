/*
 * Passes every socket request to a wrapped SSL socket factory and records each socket it returns
 * in a list, so that closeAll can shut all of them down together. The list only grows: sockets are
 * never removed, even after closeAll. Cipher suite queries go straight to the wrapped factory, and
 * equality is by identity.
 */
package com.alvotec;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;

import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps an SSLSocketFactory and remembers every socket it creates, so that all of them
 * can be shut down and closed at once.
 */
final class TrackingSslSocketFactory extends SSLSocketFactory {
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The layered variant records the existing plain socket as well as the SSL socket built
        // over it, so closeAll also closes the underlying connection.
        sockets.add(s);
        return track(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        return track(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return track(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
        return track(delegate.createSocket(host, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return track(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return track(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket track(Socket s) {
        sockets.add(s);
        return s;
    }

    public void closeAll() {
        // Each shutdown and close step has its own try block, so a socket that is already closed,
        // or that fails one step, still gets the remaining steps and does not stop the loop.
        for (Socket s : sockets) {
            try {
                s.shutdownInput();
            } catch (Throwable igored) {
            }
            try {
                s.shutdownOutput();
            } catch (Throwable ignored) {
            }
            try {
                s.close();
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    public TrackingSslSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    private final SSLSocketFactory delegate;
    /**
     * Changed by every createSocket call and walked by closeAll without locking.
     */
    private LinkedList<Socket> sockets = new LinkedList<Socket>();
}
