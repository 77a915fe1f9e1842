/*
 * Builds the launcher activity through Robolectric's full lifecycle, idles the main looper so
 * posted messages have run, then walks the window's view tree depth first and prints each visible
 * text and list.
 */
package com.qs.android.BluetoothChat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qs.scanner.ScannerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric, with the stand-in scanner paired and Bluetooth on,
 * from the manifest's launcher entry, and prints the texts that the screen shows. Not a test: it
 * asserts nothing, and runs only when named (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The instance is discarded, and nothing below refers to it.
        new ScannerStandIn();
        Context context = RuntimeEnvironment.getApplication();
        // The activity class is looked up from the manifest's launcher entry, so the run follows
        // whatever activity the manifest launches.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Messages posted during setup, such as state changes from the service, run here before
        // the screen is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + launcher.getSimpleName() + "; settings and update screens from "
                + SettingActivity.class.getResource("SettingActivity.class"));
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is checked first, so buttons and edit boxes, which extend TextView, print their
        // text. A ListView prints its adapter's items, not its child views.
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            System.out.println("  ListView: " + list.getCount() + " item(s)");
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("    " + list.getItemAtPosition(i));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
