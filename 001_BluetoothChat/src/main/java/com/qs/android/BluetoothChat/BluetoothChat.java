/*
 * Runs the chat screen. onStart makes sure Bluetooth is on, either directly or through the enable
 * request answered in onActivityResult, before setupChat wires the views and creates the shared
 * BluetoothChatService with mHandler. The service's threads post MESSAGE_* messages to mHandler,
 * which runs them on the main thread: it updates the title and conversation list, remembers the
 * last write, and rebroadcasts every read through broadcastReply. The static mChatService and
 * isConnect are what the settings and update screens read. onResume starts listening whenever the
 * service sits in STATE_NONE.
 */
package com.qs.android.BluetoothChat;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The main screen: the conversation with the scanner, the connection state in the title, and the
 * way to the device list, the settings screen and the update screen.
 */
public class BluetoothChat extends Activity {
    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * These values must match what BluetoothChatService puts in Message.what, because
     * handleMessage switches on them.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    /**
     * onActivityResult tells the device list's answer from the enable-Bluetooth answer by these
     * request codes.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    // Read by SettingActivity and UpDateActivity of both parts.
    static BluetoothChatService mChatService = null;
    /**
     * Set on every MESSAGE_STATE_CHANGE, and true only while the last reported state is
     * STATE_CONNECTED.
     */
    static boolean isConnect = false;

    private TextView mTitle;
    private EditText mOutEditText;
    private ArrayAdapter<String> mConversationArrayAdapter;
    /**
     * Filled by MESSAGE_DEVICE_NAME, which the service sends just before STATE_CONNECTED, so the
     * connected title can append it.
     */
    private String mConnectedDeviceName = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    // The last text written to the scanner: the query that the next reply answers.
    private String mLastWritten = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView and setFeatureInt after it for the
        // custom title layout to take effect.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        mTitle = findViewById(R.id.title_left_text);
        mTitle.setText(R.string.app_name);
        // mTitle is left pointing at the right-hand view, the one the handler rewrites with the
        // connection state.
        mTitle = findViewById(R.id.title_right_text);
        mTitle.setText(R.string.title_not_connected);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With Bluetooth off, setupChat waits for onActivityResult. The null check keeps a restart
        // from building a second service.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else if (mConversationArrayAdapter == null) {
            setupChat();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A freshly built service starts in STATE_NONE, so the onResume after setupChat is what
        // starts the AcceptThread. Later, a stopped service is restarted here.
        if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_NONE) {
            mChatService.start();
        }
    }

    private void setupChat() {
        mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
        ((ListView) findViewById(R.id.in)).setAdapter(mConversationArrayAdapter);

        mOutEditText = findViewById(R.id.edit_text_out);
        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMessage(mOutEditText.getText().toString());
            }
        });
        findViewById(R.id.button_setting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(BluetoothChat.this, SettingActivity.class));
            }
        });
        findViewById(R.id.button_toUpdate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(BluetoothChat.this, UpDateActivity.class));
            }
        });

        // mChatService is static, so a service from an earlier instance may still exist. It is
        // stopped first so its threads let go of the socket.
        if (mChatService != null) {
            mChatService.stop();
        }
        mChatService = new BluetoothChatService(this, mHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mChatService != null) {
            mChatService.stop();
        }
    }

    private void ensureDiscoverable() {
        if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }

    private void sendMessage(String message) {
        // When not connected, only a toast is shown and the typed text stays in the box.
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty message is ignored, and the box is cleared only after a write.
        if (message.length() > 0) {
            mChatService.write(message.getBytes());
            mOutEditText.setText("");
        }
    }

    /**
     * Service threads post here, and handleMessage runs on the main thread, the only place the
     * views may be touched.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    isConnect = msg.arg1 == BluetoothChatService.STATE_CONNECTED;
                    switch (msg.arg1) {
                        case BluetoothChatService.STATE_CONNECTED:
                            mTitle.setText(R.string.title_connected_to);
                            mTitle.append(mConnectedDeviceName);
                            // Each new connection starts an empty conversation.
                            mConversationArrayAdapter.clear();
                            break;
                        case BluetoothChatService.STATE_CONNECTING:
                            mTitle.setText(R.string.title_connecting);
                            break;
                        default:
                            mTitle.setText(R.string.title_not_connected);
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    // The service posts the array it is about to write, so the whole array is the
                    // text. Keeping it lets broadcastReply tell which query the next read answers.
                    String writeMessage = new String((byte[]) msg.obj);
                    mConversationArrayAdapter.add("Me:  " + writeMessage);
                    mLastWritten = writeMessage;
                    break;
                case MESSAGE_READ:
                    // Only the first arg1 bytes are the reply, and the service already sends an
                    // array of exactly that length.
                    String readMessage = new String((byte[]) msg.obj, 0, msg.arg1);
                    mConversationArrayAdapter.add(mConnectedDeviceName + ":  " + readMessage);
                    broadcastReply(readMessage);
                    break;
                case MESSAGE_DEVICE_NAME:
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Hands a reply to the settings and update screens: every reply as QS_SCANNER_UPDATE, and the
     * answer to a version, model or battery query also under its own action.
     */
    private void broadcastReply(String reply) {
        // For example, after writing %%FIRM-VER, the next read goes out as backdate on
        // QS_SCANNER_UPDATE and as version on QS_SCANNER_VERSION. Because mLastWritten is then
        // cleared, a second read goes out only on QS_SCANNER_UPDATE.
        sendBroadcast(new Intent("com.qs.QS_SCANNER_UPDATE").putExtra("backdate", reply));
        if ("%%FIRM-VER".equals(mLastWritten)) {
            sendBroadcast(new Intent("com.qs.QS_SCANNER_VERSION").putExtra("version", reply));
        } else if ("%%CHECK_EUQ".equals(mLastWritten)) {
            sendBroadcast(new Intent("com.qs.QS_SCANNER_STYPE").putExtra("stype", reply));
        } else if ("%%ELECT-QUANT".equals(mLastWritten)) {
            sendBroadcast(new Intent("com.qs.QS_SCANNER_BATTERY").putExtra("battery", reply));
        }
        // The query is answered; later scans are no answer to it.
        mLastWritten = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    // The address comes from the row picked in DeviceListActivity. connect drops
                    // any connection or attempt already under way.
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    mChatService.connect(device);
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth was just turned on, so the setup that onStart skipped runs now.
                    setupChat();
                } else {
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.scan:
                // The chosen device comes back through onActivityResult with
                // REQUEST_CONNECT_DEVICE.
                startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
                return true;
            case R.id.discoverable:
                ensureDiscoverable();
                return true;
        }
        return false;
    }
}
