/*
 * Runs a one-client Bluetooth RFCOMM server that echoes each received chunk back to the sender and
 * lists received and sent text, newest first. An AcceptThread listens for a client, posts the
 * accepted socket to the main-looper handler and then closes its listener. The handler then starts
 * a CommThread, which reads each chunk, echoes it and reports it. The worker threads never touch
 * views or the thread fields: they post codes to the handler, which updates the UI and clears
 * mAcceptThread or mCommThread on the main thread. The handler must exist before either worker is
 * built, because both constructors post to it.
 */
package com.ralsatra.btsppserver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "BTSPPSERVER";

    private static final String NAME_SERVICE = "SdpServer";
    /**
     * The service name and this UUID go into the published service record, and a client must
     * connect with the same UUID to reach accept().
     */
    private static final UUID MY_UUID_SECURE =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Request code attached to the system request to enable Bluetooth in onCreate.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * StartBtThread creates a listener only when both fields are null, and the listener closes
     * right after handing its socket on, so in normal flow at most one of these is active.
     */
    private AcceptThread mAcceptThread = null;
    private CommThread mCommThread = null;
    private final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Shared by reference with mListAdapter; index 0 holds the newest message.
     */
    private final ArrayList<RogMessage> mListItems = new ArrayList<>();

    private RogMessageAdapter mListAdapter;

    // define message for handler
    private static final int BT_RX_MESSAGE = 0;
    /**
     * RX carries a byte array with its length in arg1, TX carries the String to send, CONNECTING
     * and CONNECTED carry the client BluetoothSocket, and the other codes carry nothing.
     */
    private static final int BT_TX_MESSAGE = 1;
    private static final int BT_SOCKET_ACCEPTING = 10;
    private static final int BT_ACCEPT_TERMINATED = 11;
    private static final int BT_SOCKET_CONNECTING = 13;
    private static final int BT_SOCKET_CONNECTED = 14;
    private static final int BT_SOCKET_DISCONNECTED = 15;
    private static final int BT_COMM_TERMINATED = 16;

    /**
     * Bound to the main looper, so handleMessage and all the state it changes run on the UI
     * thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // getDefaultAdapter returns null when the device has no Bluetooth; the activity then
        // closes, and onCreate returns before any listener can start.
        if (btAdapter == null) {
            Toast.makeText(this, "Does not support bluetooth", Toast.LENGTH_SHORT).show();
            exitActivity();
            return;
        }

        // The enable request is asynchronous, and StartBtThread in onStart shows a toast instead
        // of listening while Bluetooth is still off, so Listen has to be pressed once it is on.
        if (!btAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        Log.e(TAG, "onCreate");
    }

    private void exitActivity() {
        // finishAffinity also closes the activities below this one in the task and exists only
        // from API 16; older releases fall back to finish plus a process exit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        } else {
            finish();
            System.exit(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // This runs on every start and rebinds the list to the same mListItems, so earlier
        // messages stay visible. The handler has to be set before StartBtThread because the
        // AcceptThread constructor posts BT_SOCKET_ACCEPTING through it.
        InitUI();
        InitBtMsgHandler();

        // Does nothing when a listener or connection already exists, so coming back to the
        // activity does not open a second server socket.
        StartBtThread();

        Log.e(TAG, "onStart");
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener and the connection are closed here. Their close posts
        // BT_ACCEPT_TERMINATED or BT_COMM_TERMINATED to the main looper.
        if (mAcceptThread != null) {
            mAcceptThread.close();
        }
        if (mCommThread != null) {
            mCommThread.close();
        }

        Log.e(TAG, "onDestroy");
    }


    public void onClickListen(View v) {
        StartBtThread();
    }

    /**
     * The fields are cleared at once so that a following Listen click can start a new listener.
     * Each close still posts its TERMINATED code, which clears the field again and updates the
     * title, and the listener's code also updates the buttons.
     */
    public void onClickDisconnect(View v) {
        if (mCommThread != null) {
            mCommThread.close();
            mCommThread =  null;
        }

        if (mAcceptThread != null) {
            mAcceptThread.close();
            mAcceptThread = null;
        }
    }

    private void InitUI() {
        ListView messageList = findViewById(R.id.lv_message_list);
        mListAdapter = new RogMessageAdapter(this, mListItems);
        messageList.setAdapter(mListAdapter);

        final EditText etSendMsg = findViewById(R.id.etSendMsg);
        etSendMsg.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the release of Enter is handled, so one press sends once. The text goes
                // through the handler as BT_TX_MESSAGE, which drops it when no connection exists
                // or when it is empty.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    String buf = etSendMsg.getText().toString();
                    handler.obtainMessage(BT_TX_MESSAGE, -1, -1, buf).sendToTarget();

                    etSendMsg.setText("");
                    etSendMsg.setFocusable(true);
                    return true;
                }
                return false;
            }
        });
    }

    private void InitBtMsgHandler() {
        handler = new Handler(Looper.getMainLooper()) {

            // true enables Listen and disables Disconnect, and false does the reverse, so after
            // any call the two buttons are in opposite states.
            private void setButton(boolean setListen) {
                Button listen = findViewById(R.id.btListen);
                listen.setEnabled(setListen);
                Button disconnect = findViewById(R.id.btDisconnect);
                disconnect.setEnabled(!setListen);
            }

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case BT_SOCKET_ACCEPTING:
                        setButton(false);
                        Log.d(TAG, "BT_SOCKET_ACCEPTING");
                        setTitle("Waiting for connection..");
                        break;

                    // run posts CONNECTING before its close posts this code, so after a successful
                    // accept mCommThread is already set here and the buttons stay in connected
                    // mode. Listen is re-enabled here only when the listener ended with no client.
                    case BT_ACCEPT_TERMINATED:
                        mAcceptThread = null;
                        Log.d(TAG, "BT_ACCEPT_TERMINATED");

                        // bt connection is terminated
                        if (mCommThread == null) {
                            setButton(true);
                            setTitle("Server socket closed...");
                        }

                        break;

                    case BT_SOCKET_CONNECTING:
                        {
                            // The CommThread constructor, still on the main thread, fetches the
                            // streams and posts BT_SOCKET_CONNECTED before run starts reading.
                            BluetoothSocket clientSocket = (BluetoothSocket) msg.obj;
                            mCommThread = new CommThread(clientSocket);
                            mCommThread.start();
                            Log.d(TAG, "BT_SOCKET_CONNECTING : " + clientSocket.getRemoteDevice().getName());

                            setTitle("Connecting to " + clientSocket.getRemoteDevice().getName());
                        }
                        break;

                    case BT_SOCKET_CONNECTED:
                        {
                            setButton(false);

                            BluetoothSocket clientSocket = (BluetoothSocket) msg.obj;
                            Log.d(TAG, "BT_SOCKET_CONNECTED : " + clientSocket.getRemoteDevice().getName());
                            setTitle("Connected to " + clientSocket.getRemoteDevice().getName());
                        }
                        break;

                    // Posted when a read or echo fails, and it re-enables Listen before
                    // CommThread.close closes the socket.
                    case BT_SOCKET_DISCONNECTED:
                        setButton(true);
                        Log.d(TAG, "BT_SOCKET_DISCONNECTED");
                        break;

                    // Leaves the buttons unchanged; after a failed read, the
                    // BT_SOCKET_DISCONNECTED posted just before has already set them.
                    case BT_COMM_TERMINATED:
                        mCommThread = null;

                        Log.d(TAG, "BT_COMM_TERMINATED");
                        setTitle("Disconnected....");

                        break;

                    case BT_RX_MESSAGE:
                        {
                            byte[] buffer = (byte[]) msg.obj;
                            // Decodes only the arg1 bytes with the platform default charset and
                            // trims surrounding whitespace. For example, a 4-byte read of "hi\r\n"
                            // arrives with arg1 4 and is listed as "hi".
                            String readMessage = new  String(buffer, 0, msg.arg1);
                            readMessage = readMessage.trim();

                            Log.d(TAG, readMessage);
                            mListItems.add(0, new RogMessage("RX", readMessage));
                            mListAdapter.notifyDataSetChanged();
                        }
                        break;

                    case BT_TX_MESSAGE:
                        // Text typed while no connection exists is dropped without feedback.
                        if (mCommThread != null) {
                            try {
                                String message = (String) msg.obj;

                                if (message.length() > 0) {
                                    // On IOException the text is not added to the list, and a
                                    // toast reports the failure instead.
                                    mCommThread.send(message);
                                    mListItems.add(0, new RogMessage("TX", message));
                                    mListAdapter.notifyDataSetChanged();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(MainActivity.this, "Send failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;

                }
            }

        };
    }

    private void StartBtThread() {
        if (!btAdapter.isEnabled()) {
            Toast.makeText(this, "Request BT enable", Toast.LENGTH_SHORT).show();
            return;
        }

        if ((mAcceptThread == null) && (mCommThread == null)) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
    }

    /**
     * Built on the main thread, where its constructor posts BT_SOCKET_ACCEPTING, and runs accept
     * on its own thread; it serves one client and then closes the server socket.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        public AcceptThread() {
            // Use a temporary object that is later assigned to mmServerSocket
            // because mmServerSocket is final.
            BluetoothServerSocket tmp = null;
            try {
                // If this fails, mmServerSocket stays null, and run only closes.
                tmp = btAdapter.listenUsingRfcommWithServiceRecord(NAME_SERVICE, MY_UUID_SECURE);
            } catch (IOException e) {
                Log.e(TAG, "Socket's listen() method failed", e);
            }
            mmServerSocket = tmp;

            handler.obtainMessage(BT_SOCKET_ACCEPTING, -1, -1).sendToTarget();
        }

        public void run() {
            BluetoothSocket socket = null;
            if (mmServerSocket == null) {
                // close() posts BT_ACCEPT_TERMINATED, so Listen is enabled again.
                close();
                return;
            }
            // Wait for a single client connection.
            try {
                // Blocks until a client connects or the server socket is closed, for example by
                // onClickDisconnect.
                socket = mmServerSocket.accept();
            } catch (IOException e) {
                Log.e(TAG, "Socket's accept() method failed", e);
                return;
            }

            // Ownership of the client socket passes to the main thread, which wraps it in a
            // CommThread; this thread then closes only the listening socket.
            handler.obtainMessage(BT_SOCKET_CONNECTING, -1, -1, socket).sendToTarget();

            close();
        }

        // Closes the connect socket and causes the thread to finish.
        public void close() {
            // Can run more than once, from run, onDestroy or onClickDisconnect. Each call posts
            // BT_ACCEPT_TERMINATED, and the handler accepts repeats.
            try {
                if (mmServerSocket != null)
                    mmServerSocket.close();

            } catch (IOException e) {
                Log.e(TAG, "Could not close the connect socket", e);
            } finally {
                handler.obtainMessage(BT_ACCEPT_TERMINATED, -1, -1).sendToTarget();
            }
        }
    }

    /**
     * Owns the connected client socket: run reads on this thread, while send is called on the main
     * thread when BT_TX_MESSAGE is handled.
     */
    private class CommThread extends Thread {
        private final BluetoothSocket mmClientSocket;
        private final InputStream mmIs;
        private final OutputStream mmOs;

        public CommThread(BluetoothSocket clientSocket) {
            InputStream tmpIs = null;
            OutputStream tmpOs = null;
            mmClientSocket = clientSocket;

            try {
                tmpIs = clientSocket.getInputStream();
                tmpOs = clientSocket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "Socket's listen() method failed", e);
            }

            mmIs = tmpIs;
            mmOs = tmpOs;

            handler.obtainMessage(BT_SOCKET_CONNECTED, -1, -1, clientSocket).sendToTarget();
        }

        @Override
        public void run() {
            int size;
            // One 4096-byte buffer is reused for every read; each read fills at most 4096 bytes,
            // and the handler gets a copy of the bytes of its own read.
            byte[] buf = new byte[4096];

            // The loop ends when isConnected reports false or through the catch, where a failed
            // read or echo first posts BT_SOCKET_DISCONNECTED; close then posts
            // BT_COMM_TERMINATED.
            while (mmClientSocket.isConnected()) {
                try {
                    size = mmIs.read(buf);
                    // echo the received data back to the client
                    mmOs.write(buf, 0, size);

                    // arg1 carries the byte count, and the handler decodes only that many bytes of
                    // the copy, which the next read cannot overwrite.
                    handler.obtainMessage(BT_RX_MESSAGE, size, -1, Arrays.copyOf(buf, size)).sendToTarget();
                    Log.d(TAG, "RCV : " + size);
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.obtainMessage(BT_SOCKET_DISCONNECTED, -1, -1).sendToTarget();
                    break;
                }
            }

            close();
        }

        /**
         * Writes the text as UTF-8 bytes with no terminator or newline added. An IOException goes
         * to the handler, which shows the failure toast.
         */
        public void send(String txBuf) throws IOException {
            if (mmOs != null) {
                mmOs.write(txBuf.getBytes("UTF-8"));
            }
        }

        // Closes the connect socket and causes the thread to finish.
        public void close() {
            // Can run twice, from onClickDisconnect or onDestroy and from the end of run, and each
            // call posts BT_COMM_TERMINATED.
            try {
                if (mmClientSocket != null)
                    mmClientSocket.close();

            } catch (IOException e) {
                Log.e(TAG, "Could not close the connect socket", e);
            } finally {
                handler.obtainMessage(BT_COMM_TERMINATED, -1, -1).sendToTarget();
            }
        }

    }

}
