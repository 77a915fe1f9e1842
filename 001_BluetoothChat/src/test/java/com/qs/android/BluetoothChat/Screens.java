package com.qs.android.BluetoothChat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.qs.scanner.ScannerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app's screens as a user does, for the tests. */
final class Screens {
    private Screens() {
    }

    /** Runs the main looper, and lets the clock go on, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The scanner's replies, on other threads, come in before the clock goes on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The right-hand side of the main screen's title: the connection state. */
    static String state(BluetoothChat chat) {
        return text(chat, R.id.title_right_text);
    }

    /** Picks the scanner in the device list that the scan menu opens, and waits for the connection. */
    static void connect(BluetoothChat chat, ScannerStandIn scanner) throws Exception {
        shadowOf(chat).clickMenuItem(R.id.scan);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
        ShadowActivity result = shadowOf(list);
        shadowOf(chat).receiveResult(pick, result.getResultCode(), result.getResultIntent());
        scanner.serveOutgoing();
        idleUntil(() -> BluetoothChat.isConnect);
    }

    /** Opens the screen that a button of the main screen starts. */
    static <T extends Activity> ActivityController<T> open(BluetoothChat chat, int button, Class<T> screen) {
        chat.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, shadowOf(chat).getNextStartedActivity()).setup();
    }
}
