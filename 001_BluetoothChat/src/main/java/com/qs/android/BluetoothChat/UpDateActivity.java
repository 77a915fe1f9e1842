/*
 * Lets the user pick a file and send it over the connected Bluetooth chat service as hex-text
 * frames, framed by a start and a finish handshake. After a confirm dialog, UpdateThread splits
 * the file into 128-byte chunks while sendMessage_(0) sends the start frame and mRun_start polls
 * once a second for its echo. Device replies arrive as broadcasts. ScanBroadcastReceiver reads
 * each reply by the shared field type, which sendMessage_ sets to the phase of the last frame
 * sent, and it steps index through the chunk list. After the last chunk the finish frame goes out
 * and mRun_complete polls for its echo, resending a bounded number of times before giving up with
 * a dialog. The chunk list and barNum are written by a background task, while the handshake fields
 * are driven from main-thread callbacks.
 */
package com.qs.android.BluetoothChat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qs.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class UpDateActivity extends Activity {
    /**
     * Request code that onActivityResult matches to pick up the file chooser's result.
     */
    private static final int FILE_SELECT_CODE = 1000;// 文件选择

    private EditText menage_et;
    private ProgressBar pb_download = null;
    private TextView tv_download_state;

    /**
     * Path of the picked file, set in onActivityResult; UpdateThread reads this field rather than
     * its File argument.
     */
    String updateFilePath1 = null;

    ScanBroadcastReceiver scanBroadcastReceiver;

    /**
     * Chunks of the picked file in send order; index points at the next one to send.
     */
    ArrayList<byte[]> chunks = new ArrayList<byte[]>();
    /**
     * Each byte goes out as three characters ("xx "), so a full chunk becomes 384 characters plus
     * two newlines.
     */
    int chunkSize = 128;
    /**
     * Chunk count of the current upload, used as the divisor of the progress percentage.
     */
    int barNum = 0;
    NumberFormat numberFormat = NumberFormat.getInstance();

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_layout);

        menage_et = findViewById(R.id.menage_et);

        pb_download = findViewById(R.id.pb_download);
        tv_download_state = findViewById(R.id.tv_download_state);

        // No fraction digits, so the progress text is a whole number that Integer.valueOf can
        // parse.
        numberFormat.setMaximumFractionDigits(0);

        // Starts a new session by clearing the log and the progress before the chooser opens.
        findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menage_et.setText("");
                pb_download.setProgress(0);
                tv_download_state.setText(getString(R.string.please_input_text));
                showFileChooser();
            }
        });

        findViewById(R.id.send_update).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends the bare start frame, without the newline sendMessage_(0) appends, and
                // leaves type and the reply polling untouched.
                sendMessage_Update("7e 00 01 01 01 7f");
                showTipDialog(UpDateActivity.this, getString(R.string.please_restart));
            }
        });

        // Device replies arrive as this broadcast; the receiver stays registered until onDestroy.
        scanBroadcastReceiver = new ScanBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.qs.QS_SCANNER_UPDATE");
        registerReceiver(scanBroadcastReceiver, intentFilter);
    }

    private void showFileChooser() {
        // Any MIME type, limited to openable content, offered through a chooser.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    // Turns the content Uri into a file path; a null path ends the flow with a
                    // toast.
                    updateFilePath1 = FileUtils.getPath(this, uri);
                    if (updateFilePath1 == null) {
                        Toast.makeText(this, "file error", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showIsUpdateDialog(updateFilePath1);
                }
                break;
        }
    }

    private void showIsUpdateDialog(final String updateFilePath) {
        // A null or empty path returns without any message.
        if (updateFilePath == null || updateFilePath.equals("")) {
            return;
        }
        final File file = new File(updateFilePath);
        if (file == null || !file.exists()) {
            Toast.makeText(this, getString(R.string.not_file), Toast.LENGTH_SHORT).show();
            return;
        }
        showMessage(getString(R.string.file_path) + updateFilePath);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.update_data))
                .setMessage(getString(R.string.update_path) + updateFilePath)
                .setPositiveButton(getString(R.string.update),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showMessage(getString(R.string.updateing));
                                // Chunking runs in the background alongside the start handshake;
                                // the first chunk is read only after the start echo and a further
                                // one-second delay.
                                new UpdateThread().execute(file);
                                // Resets the resend budget, the chunk index and any late start
                                // echo before the first start frame of this session.
                                sendNum_start = 0;
                                index = 0;
                                unswer_start = false;
                                sendMessage_(0);
                                // Runs at once, then keeps polling every second for the start
                                // echo.
                                handler.post(mRun_start);
                            }
                        }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    /**
     * 按照一行多少字节来格式化
     */
    public static String format(byte[] bt) {
        // line goes from 0 to 1 at the first byte and then stays at 1, so no newline is put
        // between bytes: {0x7e, (byte) 0xff} gives "7e ff \n", and negative bytes print as their
        // unsigned two-digit value.
        int line = 0;
        StringBuilder buf = new StringBuilder();
        for (byte d : bt) {
            if ((line % 16) == 0) {
                line++;
            }
            buf.append(String.format("%02x ", d));
            if ((line % 16) == 0) {
                buf.append("\n");
            }
        }
        buf.append("\n");
        return buf.toString();
    }

    /**
     * Sizes the buffer from available() and fills it with a single read call.
     */
    public static byte[] readFile(String file) throws IOException {
        InputStream is = new FileInputStream(file);
        int length = is.available();
        byte[] bt = new byte[length];
        is.read(bt);
        is.close();
        return bt;


    }

    /**
     * Builds the chunk list off the main thread; its File argument and its result are not used.
     */
    class UpdateThread extends AsyncTask<File, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(File... params) {
            // Without a connection no chunks are built and the chunk list is left as it was.
            if (!BluetoothChat.isConnect) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessage(getString(R.string.not_connect));
                    }
                });
                return 0;
            }

            try {
                // Each upload starts from an empty list.
                chunks.clear();
                byte[] bt = readFile(updateFilePath1);
                // Runs bt.length / chunkSize + 1 times: 300 bytes give 3 chunks of 128, 128 and 44
                // bytes; 256 bytes also give 3, the last one empty, since copyOfRange(256, 256) is
                // zero-length.
                for (int i = 0; i < bt.length / chunkSize + 1; i++) {
                    // The last chunk is cut at the file end, so it may be shorter than chunkSize.
                    if (chunkSize * (i + 1) >= bt.length) {
                        chunks.add(Arrays.copyOfRange(bt, chunkSize * (i), bt.length));
                    } else {
                        chunks.add(Arrays.copyOfRange(bt, chunkSize * (i), chunkSize * (i + 1)));
                    }
                }
                barNum = chunks.size();
            } catch (IOException e) {
                e.printStackTrace();
                // No chunks: stop waiting for the start reply and report the failure.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling mRun_start stops the start polling; sendMessage_(3) shows the
                        // failure dialog and sets type back to 0.
                        handler.removeCallbacks(mRun_start);
                        sendMessage_(3);
                    }
                });
            }
            return 0;
        }


        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Advances the upload on each device reply, reading it by type, the phase of the last frame
     * sent.
     */
    class ScanBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The reply text comes in the "backdate" extra.
            String msg = intent.getExtras().getString("backdate");


            Log.e("应答数据", "应答数据1" + msg);
            switch (type) {
                case 0:
                    // The echo of the start frame; mRun_start then sends the first chunk.
                    if (msg.equals("7e 00 01 01 01 7f")) {
                        unswer_start = true;
                    }

                    break;
                case 1:
                    // Every reply in the chunk phase counts as an acknowledgement, whatever its
                    // text; the delayed send has already advanced index.
                    if (msg.length() >= 0) {
                        if (index < chunks.size()) {
                            sendMessage_(1);
                        } else {
                            // After the last chunk, index is reset and the finish frame goes out,
                            // with mRun_complete watching for its echo.
                            index = 0;
                            sendMessage_(2);
                            handler.post(mRun_complete);
                        }
                    }
                    break;
                case 2:
                    // Case-insensitive match of the finish echo; any other reply leaves
                    // mRun_complete polling.
                    if (msg.equalsIgnoreCase("7e 00 01 02 00 7f")) {
                        unswer_complete = true;
                        sendMessage_(4);
                    } else {
                        unswer_complete = false;
                    }
                    break;
            }
        }
    }

    /**
     * Phase of the last frame sent (0 start, 1 chunk, 2 finish); it tells the receiver how to read
     * the next reply.
     */
    int type = 0;
    /**
     * Index of the next chunk to send, incremented after each chunk goes out.
     */
    int index = 0;

    /**
     * 下载
     *
     * @param what
     */
    public void sendMessage_(int what) {
        // Each case sets type before sending, so the next reply is read in that phase; cases 3 and
        // 4 end the session with type 0.
        switch (what) {
            case 0:
                type = 0;
                showMessage(getString(R.string.send_data));
                sendMessage_Update("7e 00 01 01 01 7f\n");
                break;
            case 1:
                type = 1;
                // Waits one second, then sends the chunk at index as hex text and updates the
                // progress.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage_Update(format(chunks.get(index)) + "\n");
                        // With barNum 10 and index 4: 4/10*100+1 = 41, shown as "41%"; the first
                        // chunk shows 1% and the last (index 9) 91%.
                        String result = numberFormat.format((float) index / barNum * 100 + 1);
                        tv_download_state.setText(result + "%");
                        pb_download.setProgress(Integer.valueOf(result));
                        index++;
                    }
                }, 1000);

                break;
            case 2:
                type = 2;
                showMessage(getString(R.string.send_data_complete));
                sendMessage_Update("7e 00 01 02 00 7f\n");
                break;
            case 3:
                type = 0;
                showMessage(getString(R.string.date_fail));
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.prompt))
                        .setMessage(getString(R.string.date_fail))
                        .setNegativeButton(getString(R.string.ok), null).show();
                break;
            case 4:
                type = 0;
                // Success only once the device has echoed the finish frame.
                showMessage(getString(R.string.date_success));
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.prompt))
                        .setMessage(getString(R.string.date_success))
                        .setNegativeButton(getString(R.string.ok), null).show();
                break;
            default:
                type = 0;
                showMessage(getString(R.string.date_fail));
                Toast.makeText(this, getString(R.string.date_fail), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * 发送方法
     *
     * @param message
     */
    private void sendMessage_Update(String message) {
        // Every frame passes through here; when the chat service is not connected it toasts and
        // drops the frame.
        if (BluetoothChat.mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        if (message.length() > 0) {
            // Encoded with the platform default charset; an empty string is never written.
            byte[] send = message.getBytes();
            BluetoothChat.mChatService.write(send);
        }
    }

    /**
     * Appends one line to the on-screen log.
     */
    public void showMessage(String str) {
        String s = menage_et.getText().toString();
        menage_et.setText(s + "\n" + str);
    }


    @Override
    protected void onDestroy() {
        // Unregisters the receiver and cancels both polling runnables, so none of them fires after
        // the activity is destroyed.
        unregisterReceiver(scanBroadcastReceiver);
        handler.removeCallbacks(mRun_start);
        handler.removeCallbacks(mRun_complete);
        super.onDestroy();
    }

    /**
     * 简易信息提示框
     *
     * @param context
     * @param message
     */
    public void showTipDialog(Context context, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Appending "" turns the CharSequence into a String.
        builder.setMessage(message + "");

        builder.setTitle(getString(R.string.prompt));
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Times the start frame has been resent in this session, at most 3.
     */
    int sendNum_start = 0;
    /**
     * Set by the receiver when the start echo arrives; read and cleared by mRun_start.
     */
    boolean unswer_start = false;
    /**
     * One-second polls waited since the last start frame, at most 5.
     */
    int num_start = 0;
    /**
     * Main-thread handler through which both polling runnables repost themselves.
     */
    Handler handler = new Handler();
    /**
     * Posted at once, it counts 5 one-second waits and, on the sixth run with no echo, resends the
     * start frame; after 3 resends (4 start frames in all) it stops with a dialog. On the echo it
     * clears its state and asks for the first chunk.
     */
    Runnable mRun_start = new Runnable() {
        @Override
        public void run() {
            if (unswer_start) {
                // Drops any other queued copy, so only one polling chain keeps running.
                handler.removeCallbacks(mRun_start);
                num_start = 0;
                unswer_start = false;
                sendMessage_(1);
            } else {
                if (num_start < 5) {
                    num_start++;
                    handler.postDelayed(mRun_start, 1000);
                } else {
                    num_start = 0;
                    if (sendNum_start < 3) {
                        sendNum_start++;
                        showMessage(getString(R.string.not_answer_send_again) + sendNum_start + getString(R.string.ci));
                        sendMessage_(0);
                        handler.postDelayed(mRun_start, 1000);
                    } else {
                        sendNum_start = 0;
                        handler.removeCallbacks(mRun_start);
                        showMessage(getString(R.string.net_answer_try_again));
                        new AlertDialog.Builder(UpDateActivity.this)
                                .setTitle(getString(R.string.prompt))
                                .setMessage(getString(R.string.net_answer_try_again))
                                .setNegativeButton(getString(R.string.ok), null).show();
                    }
                }
            }
        }
    };

    /**
     * Resends of the finish frame in this session, at most 3.
     */
    int sendNum_complete = 0;
    /**
     * Set by the receiver only when the reply matches the finish echo.
     */
    boolean unswer_complete = false;
    int num_complete = 0;
    /**
     * Works like mRun_start for the finish echo: 5 one-second waits per try, up to 3 resends of
     * the finish frame, then a dialog. Once unswer_complete is true it stops reposting itself.
     */
    Runnable mRun_complete = new Runnable() {
        @Override
        public void run() {
            if (!unswer_complete) {
                if (num_complete < 5) {
                    num_complete++;
                    handler.postDelayed(mRun_complete, 1000);
                } else {
                    num_complete = 0;
                    if (sendNum_complete < 3) {
                        sendNum_complete++;
                        sendMessage_(2);
                        handler.postDelayed(mRun_complete, 1000);
                    } else {
                        sendNum_complete = 0;
                        handler.removeCallbacks(mRun_complete);
                        new AlertDialog.Builder(UpDateActivity.this)
                                .setTitle(getString(R.string.prompt))
                                .setMessage(getString(R.string.net_answer_try_again))
                                .setNegativeButton(getString(R.string.ok), null).show();
                    }
                }
            }
        }
    };
}
