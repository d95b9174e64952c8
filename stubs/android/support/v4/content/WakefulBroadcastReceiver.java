package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Stand-in for the support library's WakefulBroadcastReceiver (not served): starts the service
 * while holding a partial wake lock, which times out after a minute or is released when the
 * service hands the intent to completeWakefulIntent.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_WAKE_LOCK_ID = "android.support.content.wakelockid";
    private static final long WAKE_LOCK_TIMEOUT_MS = 60 * 1000;
    private static final SparseArray<PowerManager.WakeLock> activeWakeLocks = new SparseArray<>();
    private static int nextId = 1;

    public static synchronized ComponentName startWakefulService(Context context, Intent intent) {
        int id = nextId++;
        intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + intent.getComponent());
        lock.setReferenceCounted(false);
        lock.acquire(WAKE_LOCK_TIMEOUT_MS);
        ComponentName comp = context.startService(intent);
        if (comp == null) {
            lock.release();
        } else {
            activeWakeLocks.put(id, lock);
        }
        return comp;
    }

    /** Releases the wake lock startWakefulService took for this intent; false when it holds none. */
    public static synchronized boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        PowerManager.WakeLock lock = activeWakeLocks.get(id);
        // An id with no lock gives false here; the support library returns true for any intent
        // carrying an id.
        if (lock == null) {
            return false;
        }
        lock.release();
        activeWakeLocks.remove(id);
        return true;
    }
}
