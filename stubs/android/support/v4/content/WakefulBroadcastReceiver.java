package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Stand-in for the support library's WakefulBroadcastReceiver (not served): starts the service
 * while holding a partial wake lock, which times out after a minute.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    private static final long WAKE_LOCK_TIMEOUT_MS = 60 * 1000;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + intent.getComponent());
        lock.setReferenceCounted(false);
        lock.acquire(WAKE_LOCK_TIMEOUT_MS);
        ComponentName comp = context.startService(intent);
        if (comp == null) {
            lock.release();
        }
        return comp;
    }
}
