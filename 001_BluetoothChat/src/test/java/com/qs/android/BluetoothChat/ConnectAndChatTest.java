/*
 * Drives BluetoothChat and DeviceListActivity under Robolectric against a ScannerStandIn, with
 * ScannerStandIn.AdapterShadow in place of the adapter. Each test gets a new scanner and a chat
 * activity taken through setup in start(), and stop() destroys it. The service's threads reach the
 * screen only through messages on the main looper, so tests check results after idling that looper
 * or through idleUntil with a condition.
 */
package com.qs.android.BluetoothChat;

import static com.qs.android.BluetoothChat.Screens.idleUntil;
import static com.qs.android.BluetoothChat.Screens.state;
import static com.qs.android.BluetoothChat.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.qs.scanner.ScannerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScannerStandIn.AdapterShadow.class)
public class ConnectAndChatTest {
    private ScannerStandIn scanner;
    private ActivityController<BluetoothChat> controller;
    private BluetoothChat chat;

    @Before
    public void start() {
        scanner = new ScannerStandIn();
        controller = Robolectric.buildActivity(BluetoothChat.class).setup();
        chat = controller.get();
    }

    @After
    public void stop() {
        // destroy runs onDestroy, which stops the static mChatService so one test's threads do not
        // carry into the next.
        controller.pause().stop().destroy();
    }

    @Test
    public void startShowsAppNameAndNotConnected() {
        assertEquals(chat.getString(R.string.app_name), text(chat, R.id.title_left_text));
        assertEquals(chat.getString(R.string.title_not_connected), state(chat));
    }

    @Test
    public void refusingBluetoothLeaves() {
        // Bluetooth is turned off before this second activity is built, so its onStart asks to
        // enable Bluetooth instead of calling setupChat.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothChat off = Robolectric.buildActivity(BluetoothChat.class).setup().get();
        Intent ask = shadowOf(off).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Refusing takes onActivityResult into the branch that shows the toast and calls finish.
        shadowOf(off).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals(off.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(off.isFinishing());
    }

    @Test
    public void connectsThroughTheDeviceList() throws Exception {
        Screens.connect(chat, scanner);
        assertEquals(chat.getString(R.string.title_connected_to) + ScannerStandIn.NAME, state(chat));
    }

    @Test
    public void deviceListShowsNonePairedThenTheFoundScanner() {
        // With no bonded devices, the paired list holds only the none_paired row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView paired = list.findViewById(R.id.paired_devices);
        assertEquals(list.getString(R.string.none_paired), paired.getAdapter().getItem(0));
        list.findViewById(R.id.button_scan).performClick();
        // The click runs doDiscovery, which starts discovery.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        scanner.announce(list);
        // The ACTION_FOUND broadcast is handled only once the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        ListView found = list.findViewById(R.id.new_devices);
        assertEquals(ScannerStandIn.NAME + "\n" + ScannerStandIn.ADDRESS, found.getAdapter().getItem(0));
    }

    @Test
    public void chatsBothWays() throws Exception {
        Screens.connect(chat, scanner);
        ListView conversation = chat.findViewById(R.id.in);
        chat.<android.widget.EditText>findViewById(R.id.edit_text_out).setText("hello");
        chat.findViewById(R.id.button_send).performClick();
        // The write is checked on the scanner's side. The box must then be empty, because
        // sendMessage clears it only after a write.
        idleUntil(() -> scanner.receivedText().equals("hello"));
        assertEquals("", text(chat, R.id.edit_text_out));

        scanner.scan("6901234567892");
        // Two rows: the MESSAGE_WRITE echo "Me:  hello" first, then the scanner's read under its
        // name.
        idleUntil(() -> conversation.getAdapter().getCount() == 2);
        assertEquals("Me:  hello", conversation.getAdapter().getItem(0));
        assertEquals(ScannerStandIn.NAME + ":  6901234567892", conversation.getAdapter().getItem(1));
    }

    @Test
    public void sendingWhileNotConnectedWritesNothing() throws Exception {
        scanner.serveOutgoing();
        chat.<android.widget.EditText>findViewById(R.id.edit_text_out).setText("hello");
        chat.findViewById(R.id.button_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Not connected, so sendMessage shows the toast and returns before anything is written.
        assertEquals(chat.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals("", scanner.receivedText());
    }

    @Test
    public void lostConnectionIsReportedAndListeningResumes() throws Exception {
        Screens.connect(chat, scanner);
        scanner.hangUp();
        // The lost connection sends the toast, then connectionFailed calls start(), which reports
        // STATE_LISTEN. That clears isConnect and resets the title.
        idleUntil(() -> !BluetoothChat.isConnect);
        assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
        assertEquals(chat.getString(R.string.title_not_connected), state(chat));
        assertEquals(BluetoothChatService.STATE_LISTEN, BluetoothChat.mChatService.getState());
    }

    @Test
    public void scannerConnectsInAfterDiscoverable() throws Exception {
        shadowOf(chat).clickMenuItem(R.id.discoverable);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(chat).getNextStartedActivity().getAction());
        // The AcceptThread that onResume started during setup is what accepts this incoming
        // connection.
        scanner.connectIn();
        idleUntil(() -> BluetoothChat.isConnect);
        assertEquals(chat.getString(R.string.title_connected_to) + ScannerStandIn.NAME, state(chat));
    }
}
