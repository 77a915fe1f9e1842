/*
 * Manages the link with three kinds of thread: AcceptThread waits for an incoming RFCOMM
 * connection, ConnectThread makes an outgoing one, and ConnectedThread reads and writes the socket
 * that results. Both connection paths end in connected(), which cancels the others and starts a
 * ConnectedThread. Failures go through connectionFailed, which posts a toast and calls start() to
 * listen again. mState and the thread fields are guarded by the service's monitor, and every state
 * change and every read reaches the handler as a message.
 */
package com.qs.android.BluetoothChat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps the one serial (SPP) connection to the scanner: listens for the scanner to connect in,
 * connects out to a chosen device, and reads and writes on the connected socket. Everything it
 * sees is reported to the handler as BluetoothChat's MESSAGE_* messages.
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";
    private static final String NAME = "BluetoothChat";
    // Serial Port Profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // 0 none, 1 listen, 2 connecting, 3 connected
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;

    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    /**
     * Each change is posted with the new state in arg1, which is how BluetoothChat keeps its title
     * and isConnect current.
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(BluetoothChat.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /** Drops any connection and listens for the scanner to connect in. */
    public synchronized void start() {
        // A running AcceptThread is kept, so calling start() twice does not open a second server
        // socket.
        cancelConnecting();
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /** Connects out to the device, dropping any connection or attempt under way. */
    public synchronized void connect(BluetoothDevice device) {
        // The AcceptThread keeps running, so an incoming connection can still win while this
        // attempt is pending. Whichever path reaches connected() first cancels the rest.
        cancelConnecting();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Synchronized so that an accept and a connect finishing together cannot both install a
     * ConnectedThread. The device name goes out before STATE_CONNECTED so the title can show it.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelConnecting();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(BluetoothChat.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(BluetoothChat.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    /** Ends every thread: no connection, no listening. */
    public synchronized void stop() {
        cancelConnecting();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        setState(STATE_NONE);
    }

    /**
     * Takes no lock of its own. Every caller (start, connect, connected, stop) already holds the
     * monitor.
     */
    private void cancelConnecting() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /** Writes the bytes to the scanner; does nothing unless connected. */
    public void write(byte[] out) {
        ConnectedThread r;
        // The thread is read under the lock, and the write happens outside it so a slow write
        // holds up neither state changes nor the read thread's failure handling.
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * Runs on worker threads without the lock. start() takes it.
     */
    private void connectionFailed(String text) {
        Message msg = mHandler.obtainMessage(BluetoothChat.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(BluetoothChat.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        // Listen again, so the scanner can still connect in.
        start();
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket mServerSocket;

        @Override
        public void run() {
            try {
                mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen failed", e);
                return;
            }
            while (!isInterrupted()) {
                BluetoothSocket socket;
                try {
                    socket = mServerSocket.accept();
                } catch (IOException e) {
                    break;
                }
                synchronized (BluetoothChatService.this) {
                    // A connection accepted while already connected, or after stop, is closed, and
                    // the loop goes back to listening.
                    if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
                        connected(socket, socket.getRemoteDevice());
                        return;
                    }
                }
                close(socket);
            }
        }

        void cancel() {
            // close() alone may leave accept() blocked; the interrupt ends it.
            interrupt();
            try {
                if (mServerSocket != null) {
                    mServerSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close of server socket failed", e);
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            // Discovery is stopped so an ongoing device scan does not slow the connect.
            mAdapter.cancelDiscovery();
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mSocket.connect();
            } catch (IOException e) {
                // close() accepts null, which covers the case where creating the socket itself
                // failed.
                close(mSocket);
                connectionFailed("Unable to connect device");
                return;
            }
            synchronized (BluetoothChatService.this) {
                // Cleared first so that cancelConnecting in connected() does not close the socket
                // this thread just opened.
                mConnectThread = null;
            }
            connected(mSocket, mDevice);
        }

        void cancel() {
            close(mSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private InputStream mInStream;
        private OutputStream mOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
            try {
                mInStream = socket.getInputStream();
                mOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "socket streams not available", e);
            }
        }

        @Override
        public void run() {
            // Each read returns 1 to 1024 bytes and becomes one MESSAGE_READ, so one reply may
            // arrive split, or joined with the next.
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    int bytes = mInStream.read(buffer);
                    // A result of -1 means the scanner closed its end. It is treated like an I/O
                    // failure so the loss is reported.
                    if (bytes < 0) {
                        throw new IOException("end of stream");
                    }
                    // A copy is sent because the next read reuses buffer while the main thread may
                    // still be handling this message.
                    mHandler.obtainMessage(BluetoothChat.MESSAGE_READ, bytes, -1,
                            Arrays.copyOf(buffer, bytes)).sendToTarget();
                } catch (IOException e) {
                    synchronized (BluetoothChatService.this) {
                        // A cancelled thread leaves quietly; only a live connection is lost.
                        if (mConnectedThread != this) {
                            return;
                        }
                        // Cleared before connectionFailed so that cancelConnecting inside start()
                        // does not cancel this thread again.
                        mConnectedThread = null;
                    }
                    connectionFailed("Device connection was lost");
                    return;
                }
            }
        }

        void write(byte[] buffer) {
            // Reported before it goes out, so that the reply, read on another thread, comes after.
            mHandler.obtainMessage(BluetoothChat.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            try {
                mOutStream.write(buffer);
                mOutStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            // close() alone may leave read() blocked; the interrupt ends it.
            interrupt();
            close(mSocket);
        }
    }

    /**
     * A null socket is skipped, and a failing close is only logged.
     */
    private static void close(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close of socket failed", e);
        }
    }
}
