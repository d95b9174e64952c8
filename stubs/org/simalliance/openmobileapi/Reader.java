/*
 * Holds a fixed list of applet AIDs.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the Open Mobile API's Reader: one secure element and the applets it holds. */
public class Reader {

    private final SEService service;
    private final String name;
    private final List<String> applets;
    private final List<Session> sessions = new ArrayList<>();

    Reader(SEService service, String name, String... appletAids) {
        this.service = service;
        this.name = name;
        this.applets = Arrays.asList(appletAids);
    }

    public String getName() {
        return name;
    }

    /**
     * Always true in this stub, unlike the Open Mobile API's Reader, which reports whether a
     * secure element is actually present.
     */
    public boolean isSecureElementPresent() {
        return true;
    }

    public synchronized Session openSession() throws IOException {
        if (!service.isConnected()) {
            throw new IOException("Service not connected");
        }
        Session session = new Session(this);
        sessions.add(session);
        return session;
    }

    public synchronized void closeSessions() {
        for (Session session : sessions) {
            session.close();
        }
        sessions.clear();
    }

    boolean holds(String aid) {
        return applets.contains(aid);
    }
}
