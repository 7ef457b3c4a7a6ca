/*
 * Robolectric tests that drive MainActivity through its life cycle on a shadowed Bluetooth
 * adapter, checking its title, buttons, message list and the bytes it writes to a client.
 * ListeningAdapter replaces the adapter's listen call so a test can count listens, read the name
 * and UUID asked for, reach the server socket, or make the listen throw. The app does its socket
 * work on its own threads, so tests poll with idleUntil, which drains the main looper between
 * checks. A test starts the activity, then connect hands a client to the captured server socket,
 * and endAppThreads interrupts whatever app threads are left.
 */
package com.ralsatra.btsppserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ListeningAdapter.class)
public class MainActivityTest {

    /** Robolectric's adapter, which also records the listeners that the app opens. */
    @Implements(BluetoothAdapter.class)
    public static class ListeningAdapter extends ShadowBluetoothAdapter {
        /**
         * Static, so a test reads it without holding the shadow instance; setUp resets it.
         */
        static int listens;
        static String name;
        static UUID uuid;
        static BluetoothServerSocket serverSocket;
        /**
         * When true, the listen throws after recording the name and UUID, so serverSocket stays at
         * its reset null.
         */
        static boolean fails;

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String n, UUID u)
                throws IOException {
            // Counted before the failure check, so a failed listen still counts as one.
            listens++;
            name = n;
            uuid = u;
            if (fails) {
                throw new IOException("listen failed");
            }
            // Kept so connect can hand it a client and closed can probe it.
            return serverSocket = super.listenUsingRfcommWithServiceRecord(n, u);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Resets the recorded state so one test's count, socket or failure does not carry into the
        // next.
        ListeningAdapter.listens = 0;
        ListeningAdapter.serverSocket = null;
        ListeningAdapter.fails = false;
    }

    private void start(boolean enabled) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
        // setup() takes the activity through create, start and resume, which is where the listen
        // starts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The supplier is true on the first poll, so this drains the main looper once and returns.
        idleUntil(() -> true);
    }

    private void idleUntil(BooleanSupplier done) {
        waitFor(() -> {
            // Draining the looper before each check lets messages posted from the app's threads
            // update the views first.
            shadowOf(Looper.getMainLooper()).idle();
            return done.getAsBoolean();
        });
    }

    private void waitFor(BooleanSupplier done) {
        // 500 polls 10 ms apart, so a condition gets about five seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The title shows which state the app stopped in.
        fail("the app never got there; title: " + activity.getTitle());
    }

    /** The app's listener and connection threads that are still alive. */
    private static List<Thread> appThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches only Thread subclasses nested in MainActivity, whose class names take the
            // form MainActivity$...; a plain Thread running a lambda does not match.
            if (thread.getClass().getName().startsWith(MainActivity.class.getName() + "$")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * The shadows' close() wakes neither a blocked accept() nor a blocked read(), where a real
     * radio fails them: end what a test leaves blocked.
     */
    @After
    public void endAppThreads() throws InterruptedException {
        for (Thread thread : appThreads()) {
            thread.interrupt();
            // The bounded join keeps a thread that ignores the interrupt from hanging the run.
            thread.join(1000);
        }
    }

    private BluetoothSocket connect() {
        BluetoothDevice device =
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName("Client");
        // The shadow's accept in the app then returns this device's connection; the socket
        // returned here is what the test feeds and reads.
        BluetoothSocket socket =
                shadowOf(ListeningAdapter.serverSocket).deviceConnected(device);
        // The title names the device, which is why its name is set above.
        idleUntil(() -> "Connected to Client".contentEquals(activity.getTitle()));
        return socket;
    }

    /** What the app has written to the client, once there are at least n bytes. */
    private String sent(BluetoothSocket socket, int n) throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // The app writes from its own thread, so wait; then everything available is read, which
        // may be more than n bytes.
        waitFor(() -> available(sink) >= n);
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            // Turns the checked exception into an error so the call fits in a BooleanSupplier.
            throw new AssertionError(e);
        }
    }

    private String row(int position) {
        ListView list = activity.findViewById(R.id.lv_message_list);
        // Builds the row from the adapter rather than from the ListView's children, so no layout
        // pass is needed.
        android.view.View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.tv_message_direction)).getText() + " "
                + ((TextView) view.findViewById(R.id.tv_message)).getText();
    }

    private int rows() {
        return ((ListView) activity.findViewById(R.id.lv_message_list)).getCount();
    }

    private boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    private void type(String text) {
        EditText field = activity.findViewById(R.id.etSendMsg);
        field.setText(text);
        // Only the key-up sends: after the key-down the text must still be there.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("the key-down does not send", text, field.getText().toString());
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idleUntil(() -> true);
        // The field is cleared after key-up whether or not anything was sent, as
        // dropsTypedTextWithNoConnection relies on.
        assertEquals("", field.getText().toString());
    }

    /** The connection's thread, once it is blocked in its read. */
    private Thread blockedReader() {
        List<Thread> reader = new ArrayList<>();
        waitFor(() -> {
            reader.clear();
            reader.addAll(appThreads());
            // A single app thread means the listener has ended; TIMED_WAITING is taken as the sign
            // that the connection thread sits in the shadow stream's read.
            return reader.size() == 1 && reader.get(0).getState() == Thread.State.TIMED_WAITING;
        });
        return reader.get(0);
    }

    private static boolean closed(BluetoothServerSocket serverSocket) {
        try {
            // A 1 ms accept: on a closed server socket it throws "Socket closed"; a timeout or any
            // other failure yields false.
            serverSocket.accept(1);
            return false;
        } catch (IOException e) {
            return "Socket closed".equals(e.getMessage());
        }
    }

    @Test
    public void noAdapterToastsAndFinishes() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create() runs, since with no adapter the activity finishes there.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("Does not support bluetooth", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToEnableAndDoesNotListen() {
        start(false);
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(2, request.requestCode);
        assertEquals("Request BT enable", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ListeningAdapter.listens);
    }

    @Test
    public void listensOnStartAndIgnoresASecondListen() {
        start(true);
        assertEquals("SdpServer", ListeningAdapter.name);
        assertEquals(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"), ListeningAdapter.uuid);
        assertEquals("Waiting for connection..", activity.getTitle().toString());
        assertFalse(enabled(R.id.btListen));
        assertTrue(enabled(R.id.btDisconnect));

        // A second listen while one is open must not open another, so the count stays 1.
        activity.onClickListen(null);
        assertEquals(1, ListeningAdapter.listens);
    }

    @Test
    public void aFailedListenEnablesListenAgain() {
        ListeningAdapter.fails = true;
        start(true);
        // The failure reaches the views from another thread, so poll until Listen is enabled.
        idleUntil(() -> enabled(R.id.btListen));
        assertFalse(enabled(R.id.btDisconnect));
        assertEquals("Server socket closed...", activity.getTitle().toString());
    }

    @Test
    public void acceptsOneClientAndClosesTheListener() {
        start(true);
        connect();
        // After accepting one client the listener is closed, and a listen click while connected is
        // ignored.
        assertTrue(closed(ListeningAdapter.serverSocket));
        activity.onClickListen(null);
        assertEquals(1, ListeningAdapter.listens);
    }

    @Test
    public void echoesWhatItReceivesAndListsItNewestFirst() throws IOException {
        start(true);
        BluetoothSocket socket = connect();
        shadowOf(socket).getInputStreamFeeder().write("one\n".getBytes(StandardCharsets.UTF_8));
        // Each received line is echoed back unchanged; waiting for 4 bytes reads exactly "one\n".
        assertEquals("one\n", sent(socket, 4));
        shadowOf(socket).getInputStreamFeeder().write("two\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("two\n", sent(socket, 4));

        // Rows arrive through the main thread; the newest is at position 0.
        idleUntil(() -> rows() == 2);
        assertEquals("RX two", row(0));
        assertEquals("RX one", row(1));
    }

    @Test
    public void sendsTypedTextOnEnterAsUtf8() throws IOException {
        start(true);
        BluetoothSocket socket = connect();
        // An empty entry adds no row, as the single row checked below shows.
        type("");
        type("héllo");
        // n is the UTF-8 byte count: 6 for "héllo", since é takes two bytes.
        assertEquals("héllo", sent(socket, "héllo".getBytes(StandardCharsets.UTF_8).length));
        assertEquals(1, rows());
        assertEquals("TX héllo", row(0));
    }

    @Test
    public void dropsTypedTextWithNoConnection() {
        start(true);
        // With no connection the text is cleared and no TX row is added.
        type("lost");
        assertEquals(0, rows());
    }

    @Test
    public void disconnectWhileListeningClosesTheListener() {
        start(true);
        activity.onClickDisconnect(null);
        idleUntil(() -> enabled(R.id.btListen));
        assertFalse(enabled(R.id.btDisconnect));
        assertEquals("Server socket closed...", activity.getTitle().toString());
        // Closing while listening must shut the server socket, not just reset the buttons.
        assertTrue(closed(ListeningAdapter.serverSocket));
    }

    @Test
    public void disconnectClosesTheConnection() {
        start(true);
        BluetoothSocket socket = connect();
        Thread reader = blockedReader();
        activity.onClickDisconnect(null);
        assertFalse(socket.isConnected());
        // Without this the reader stays blocked, since the shadow's close does not wake it.
        reader.interrupt(); // as a real radio fails the read of a closed socket
        idleUntil(() -> enabled(R.id.btListen));
        assertFalse(enabled(R.id.btDisconnect));
        assertEquals("Disconnected....", activity.getTitle().toString());

        activity.onClickListen(null);
        // After a disconnect a listen opens a fresh listener, making the count 2.
        assertEquals(2, ListeningAdapter.listens);
    }

    @Test
    public void aDroppedLinkEnablesListen() throws Exception {
        start(true);
        BluetoothSocket socket = connect();
        // The client's writer ends: the next read fails, as on a dropped link.
        Thread client = new Thread(() -> {
            try {
                // The byte is written from a short-lived thread so that, once that thread has
                // ended, the app's next read on the piped stream fails.
                shadowOf(socket).getInputStreamFeeder().write('x');
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        client.start();
        // Joining makes sure the writer has ended before the app's next read.
        client.join();
        idleUntil(() -> enabled(R.id.btListen));
        assertEquals("Disconnected....", activity.getTitle().toString());
        assertFalse(socket.isConnected());
    }

    @Test
    public void destroyClosesTheListener() {
        start(true);
        // The full teardown order; onDestroy must close the listener.
        controller.pause().stop().destroy();
        assertTrue(closed(ListeningAdapter.serverSocket));
    }

    @Test
    public void destroyClosesTheConnection() {
        start(true);
        BluetoothSocket socket = connect();
        // Waits until the connection thread is reading, so destroy meets the connected state
        // rather than the listening one.
        blockedReader();
        controller.pause().stop().destroy();
        assertFalse(socket.isConnected());
    }
}
