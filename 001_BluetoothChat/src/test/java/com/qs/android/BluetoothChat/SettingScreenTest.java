package com.qs.android.BluetoothChat;

import static com.qs.android.BluetoothChat.Screens.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.qs.scanner.ScannerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingScreenTest {
    private ScannerStandIn scanner;
    private ActivityController<BluetoothChat> chatController;
    private BluetoothChat chat;
    private ActivityController<SettingActivity> controller;
    private SettingActivity screen;

    @Before
    public void start() {
        scanner = new ScannerStandIn();
        chatController = Robolectric.buildActivity(BluetoothChat.class).setup();
        chat = chatController.get();
        controller = Screens.open(chat, R.id.button_setting, SettingActivity.class);
        screen = controller.get();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        chatController.pause().stop().destroy();
    }

    @Test
    public void queriesShowTheScannersAnswers() throws Exception {
        Screens.connect(chat, scanner);
        scanner.setBattery(42);
        query(R.id.firm_ver, R.string.version, R.string.current_version_number, scanner.version);
        query(R.id.stype, R.string.stype, R.string.current_stype_number, scanner.model);
        query(R.id.bettery_query, R.string.bettery_query, R.string.current_bettery_number, "42%");
    }

    private void query(int button, int title, int label, String answer) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(button).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(screen.getString(title), dialog.getTitle());
        assertEquals(screen.getString(label) + answer, dialog.getMessage());
    }

    @Test
    public void textCommandsGoOutOnlyWhenConnected() throws Exception {
        scanner.serveOutgoing();
        screen.findViewById(R.id.contin_on).performClick();
        assertEquals(screen.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        Screens.connect(chat, scanner);
        assertEquals(0, scanner.received().length);
        screen.findViewById(R.id.contin_on).performClick();
        idleUntil(() -> scanner.receivedText().equals("%%CONTIN-ON"));
    }

    @Test
    public void rawFramesFollowTheFrameRule() throws Exception {
        Screens.connect(chat, scanner);
        Set<String> terminators = new HashSet<>();
        int[] buttons = {R.id.beep_off, R.id.beep_on, R.id.scanSpeed_two, R.id.scanSpeed_one,
                R.id.terminator_disable, R.id.terminator_crlf, R.id.terminator_cr};
        for (int button : buttons) {
            int before = scanner.received().length;
            screen.findViewById(button).performClick();
            idleUntil(() -> scanner.received().length > before);
            byte[] all = scanner.received();
            byte[] frame = Arrays.copyOfRange(all, before, all.length);
            assertArrayEquals(new byte[] {0x25, 0x25, 0x25, 0x25, 0x25}, Arrays.copyOf(frame, 5));
            int mdbLen = frame[5];
            assertEquals(5 + mdbLen + 2, frame.length);
            int sum = 0;
            for (int i = 5; i < 5 + mdbLen; i++) {
                sum += frame[i] & 0xff;
            }
            int checksum = (frame[frame.length - 2] & 0xff) << 8 | frame[frame.length - 1] & 0xff;
            assertEquals("checksum of frame " + Arrays.toString(frame), 0x10000 - sum, checksum);
            if (mdbLen == 8) {
                terminators.add(Arrays.toString(frame));
            }
        }
        assertEquals(3, terminators.size());
    }

    @Test
    public void powerOffSendsOnlyAfterOk() throws Exception {
        Screens.connect(chat, scanner);
        screen.findViewById(R.id.power_off).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.power_off_scangun), shadowOf(dialog).getMessage());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, scanner.received().length);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> scanner.receivedText().equals("7e 00 01 02 00 7f"));
        assertTrue(!dialog.isShowing());
    }
}
