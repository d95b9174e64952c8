package org.simalliance.openmobileapi;

import android.content.Context;

/**
 * Stand-in for the SIM Alliance Open Mobile API (not served by any registry): the phone's secure
 * elements without the device's SmartcardService. The service holds a SIM reader and an eSE
 * reader, each with a few applets, and binds on its own thread, as the system service does.
 */
public class SEService {

    /** Told when the service is bound. */
    public interface CallBack {
        void serviceConnected(SEService service);
    }

    /**
     * The readers are fixed here, while the real service lists the readers the device has.
     */
    private final Reader[] readers = {
            new Reader(this, "SIM1", "A000000003000000", "A0000003964D6634"),
            new Reader(this, "eSE1", "A000000003000000", "A0000001510000")
    };
    private volatile boolean connected;

    public SEService(Context context, final CallBack callBack) {
        new Thread(() -> {
            connected = true;
            callBack.serviceConnected(this);
        }, "SEService").start();
    }

    public boolean isConnected() {
        return connected;
    }

    public Reader[] getReaders() {
        return readers.clone();
    }

    public void shutdown() {
        connected = false;
        for (Reader reader : readers) {
            reader.closeSessions();
        }
    }
}
