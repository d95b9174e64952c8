/*
 * Gives apps a single entry point for getting an IDConnectManager without naming the
 * implementation class. Both overloads build a new IDConnectManagerImpl with the same arguments.
 * Each call therefore repeats WalletSyncManager initialisation. Any SeConnectionException thrown
 * during that set-up reaches the caller.
 */
package com.elrevia.core.api;

import android.app.Activity;
import android.content.Context;

import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.core.IDConnectManagerImpl;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.PushTypes;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;

import java.util.List;

public class IDConnectFactory {
    /**
     * Every call returns a new instance. The shared state lives in the WalletSyncManager
     * singleton, not in the returned object.
     */
    public static IDConnectManager createIDConnectManager(Context context, SynchroniseListener syncListener,
        String walletId, String registrationId, PushTypes pushType, List<ProfileIDs> profileIDs, BLEListener bleListener,
        SeUIListener seUIListener) throws SeConnectionException {

        return new IDConnectManagerImpl(context, syncListener, walletId, registrationId, pushType, profileIDs,
            bleListener, seUIListener);
    }

    /**
     * Method to create an instance of the IDConnectManager
     * @param activity
     * @param syncListener
     * @param walletId
     * @param registrationId
     * @param pushType
     * @param profileIDs
     * @param bleListener
     * @param seUIListener
     */
    public static IDConnectManager createIDConnectManager(Activity activity, SynchroniseListener syncListener,
        String walletId, String registrationId, PushTypes pushType, List<ProfileIDs> profileIDs, BLEListener bleListener,
        SeUIListener seUIListener) throws SeConnectionException {

        // An Activity is a Context subclass, so it goes straight into the Context constructor.
        // Java picks this more specific overload when the argument's static type is Activity, but
        // the result is the same as calling the Context version.
        return new IDConnectManagerImpl(activity, syncListener, walletId, registrationId, pushType, profileIDs,
            bleListener, seUIListener);
    }
}
