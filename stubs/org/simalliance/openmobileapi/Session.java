package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** Stand-in for the Open Mobile API's Session: the logical channels opened to a reader's applets. */
public class Session {

    private final Reader reader;
    private final List<Channel> channels = new ArrayList<>();
    private boolean closed;

    Session(Reader reader) {
        this.reader = reader;
    }

    /** @throws NoSuchElementException when the secure element holds no applet with that AID */
    public synchronized Channel openLogicalChannel(byte[] aid) throws IOException {
        if (closed) {
            throw new IOException("Session closed");
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : aid) {
            hex.append(String.format("%02X", b));
        }
        if (!reader.holds(hex.toString())) {
            throw new NoSuchElementException("Applet not found: " + hex);
        }
        // Channels never run out here, while the real session gives null when no logical channel
        // is free.
        Channel channel = new Channel();
        channels.add(channel);
        return channel;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized void closeChannels() {
        for (Channel channel : channels) {
            channel.close();
        }
        channels.clear();
    }

    public synchronized void close() {
        closeChannels();
        closed = true;
    }
}
