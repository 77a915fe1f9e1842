package com.qs.android.BluetoothChat;

import static com.qs.android.BluetoothChat.Screens.idleUntil;
import static com.qs.android.BluetoothChat.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.qs.scanner.ScannerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {
    private static final String START = "7e 00 01 01 01 7f";
    private static final String END = "7e 00 01 02 00 7f";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ScannerStandIn scanner;
    private ActivityController<BluetoothChat> chatController;
    private BluetoothChat chat;
    private ActivityController<UpDateActivity> controller;
    private UpDateActivity screen;

    @Before
    public void start() {
        scanner = new ScannerStandIn();
        chatController = Robolectric.buildActivity(BluetoothChat.class).setup();
        chat = chatController.get();
        controller = Screens.open(chat, R.id.button_toUpdate, UpDateActivity.class);
        screen = controller.get();
    }

    @After
    public void stop() {
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        chatController.pause().stop().destroy();
    }

    private File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Update, then the chooser's answer; gives the confirm dialog, if one shows. */
    private AlertDialog choose(File file) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.update).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == before ? null : dialog;
    }

    private void upload(File file) {
        AlertDialog confirm = choose(file);
        assertEquals(screen.getString(R.string.update_path) + file.getPath(), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Lets the app's clock go on for the seconds: idleUntil steps 50 ms at a time. */
    private void idleFor(int seconds) {
        int[] steps = {0};
        idleUntil(() -> ++steps[0] > seconds * 20);
    }

    private int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void uploadsTheChosenFileAndThenAnother() throws Exception {
        Screens.connect(chat, scanner);
        File first = file("first.bin", 300);
        upload(first);
        idleUntil(() -> text(screen, R.id.menage_et).endsWith(screen.getString(R.string.send_data_complete) + "\n"
                + screen.getString(R.string.date_success)));
        idleFor(5);
        assertArrayEquals(Files.readAllBytes(first.toPath()), scanner.firmware());
        assertTrue(scanner.receivedText().endsWith(END + "\n"));
        assertEquals("68%", text(screen, R.id.tv_download_state));
        assertEquals(68, screen.<ProgressBar>findViewById(R.id.pb_download).getProgress());
        assertEquals(screen.getString(R.string.date_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        File second = file("second.bin", 200);
        upload(second);
        idleUntil(() -> count(scanner.receivedText(), END) == 2);
        idleFor(5);
        assertArrayEquals(Files.readAllBytes(second.toPath()), scanner.firmware());
        assertTrue(scanner.receivedText().endsWith(END + "\n"));
    }

    @Test
    public void startFrameWithoutEchoIsSentFourTimesThenGivesUp() throws Exception {
        Screens.connect(chat, scanner);
        scanner.setSilent(true);
        upload(file("update.bin", 10));
        String tryAgain = screen.getString(R.string.net_answer_try_again);
        idleUntil(() -> text(screen, R.id.menage_et).endsWith(tryAgain));
        assertEquals(4, count(scanner.receivedText(), START + "\n"));
        assertEquals(tryAgain, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void endFrameWithoutEchoShowsNoSuccess() throws Exception {
        Screens.connect(chat, scanner);
        scanner.setConfirmsEnd(false);
        upload(file("update.bin", 200));
        idleUntil(() -> count(scanner.receivedText(), END + "\n") == 2);
        assertFalse(text(screen, R.id.menage_et).contains(screen.getString(R.string.date_success)));
    }

    @Test
    public void leavingTheScreenStopsTheStartPoll() throws Exception {
        Screens.connect(chat, scanner);
        scanner.setSilent(true);
        upload(file("update.bin", 10));
        idleUntil(() -> scanner.receivedText().equals(START + "\n"));
        controller.pause().stop().destroy();
        idleFor(7);
        assertEquals(1, count(scanner.receivedText(), START + "\n"));
    }

    /** An upload stopped part-way, then one whose file can't be read; the next starts afresh. */
    @Test
    public void uploadAfterFailedOnesStartsAfresh() throws Exception {
        Screens.connect(chat, scanner);
        upload(file("long.bin", 1000));
        idleUntil(() -> scanner.firmware().length >= 256);
        scanner.setSilent(true);
        idleFor(2);
        scanner.setSilent(false);

        File gone = file("gone.bin", 10);
        AlertDialog confirm = choose(gone);
        assertTrue(gone.delete());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String fail = screen.getString(R.string.date_fail);
        idleUntil(() -> text(screen, R.id.menage_et).endsWith(fail));
        assertEquals(fail, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        idleFor(1);

        File next = file("next.bin", 300);
        upload(next);
        idleUntil(() -> text(screen, R.id.menage_et).endsWith(screen.getString(R.string.date_success)));
        idleFor(2);
        assertArrayEquals(Files.readAllBytes(next.toPath()), scanner.firmware());
        assertTrue(scanner.receivedText().endsWith(END + "\n"));
    }

    @Test
    public void chosenFileThatIsGoneToastsNotFile() {
        assertEquals(null, choose(new File(folder.getRoot(), "gone.bin")));
        assertEquals(screen.getString(R.string.not_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateWhileNotConnectedLogsAndToastsOnTheUiThread() throws Exception {
        List<Thread> writers = new CopyOnWriteArrayList<>();
        screen.<EditText>findViewById(R.id.menage_et).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
                writers.add(Thread.currentThread());
            }

            public void afterTextChanged(Editable text) {
            }
        });
        upload(file("update.bin", 10));
        String notConnect = screen.getString(R.string.not_connect);
        idleUntil(() -> text(screen, R.id.menage_et).contains(notConnect));
        assertEquals(screen.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        for (Thread writer : writers) {
            assertEquals(Looper.getMainLooper().getThread(), writer);
        }
    }

    @Test
    public void sendUpdateSendsTheStartFrameAndAsksForARestart() throws Exception {
        Screens.connect(chat, scanner);
        screen.findViewById(R.id.send_update).performClick();
        idleUntil(() -> scanner.receivedText().equals(START));
        assertEquals(screen.getString(R.string.please_restart),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
