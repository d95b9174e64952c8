package com.obrador.kaba_key;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WalletServer;

/**
 * The README's start command, not a test (surefire runs it only when named with -Dtest=StartApp):
 * starts the wallet-server stand-in on loopback, points the app's server setting at it, has
 * Robolectric launch the activity the manifest names as launcher, and prints the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WalletServer server = new WalletServer("YOUR_USERNAME", "YOUR_PASSWORD").start();
        // The app takes its server address from this property.
        System.setProperty("kaba.server.url", server.url());
        Context app = RuntimeEnvironment.getApplication();
        // The phone has Bluetooth LE, switched on.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // A screen that hands on to another and finishes is followed to the one it started.
        while (intent != null && (screen == null || screen.isFinishing())) {
            screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // This intent is removed from the queue as it is read. Null means the screen started
            // nothing, and the loop ends.
            intent = shadowOf(screen).getNextStartedActivity();
        }
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (!view.isShown()) {
            return;
        }
        // TextViews are leaves here, so buttons and edit fields print their own label or hint.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Prints the text, or the hint in brackets when the text is empty. Views with neither
            // are skipped.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
