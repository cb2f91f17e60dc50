/*
 * executeForResult runs the whole exchange on the calling thread: it builds the datagrams, binds a
 * sending socket and the listening socket, starts a listener thread, and alternates guide and
 * datum bursts. The listener and the sender share mResult, while interrupt() shares mIsInterrupt
 * and mListenSocket. All of these are volatile, and mListenSocket is published and closed under
 * the object's lock.
 */
package com.eltefen.h5.app.esptouch.task;

import android.util.Log;

import com.eltefen.h5.app.esptouch.EsptouchResult;
import com.eltefen.h5.app.esptouch.IEsptouchResult;
import com.eltefen.h5.app.utils.Constants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Sends the guide code (2 s) and the datum code (4 s) in turns to the device port until a device
 * answers on the listening port, the time-out passes or the task is interrupted. The answer is 11
 * bytes: SSID and password length plus 9, the device's BSSID and its IPv4 address.
 */
public class __EsptouchTask implements __IEsptouchTask {

    private static final String TAG = "EsptouchTask";
    public static final int TARGET_PORT = 7001;
    public static final int LISTENING_PORT = 18266;
    private static final long GUIDE_CODE_MILLIS = 2000;
    private static final long DATUM_CODE_MILLIS = 4000;
    private static final long INTERVAL_MILLIS = 8;
    private static final int ANSWER_LEN = 11;

    private final String mApSsid;
    private final String mApBssid;
    private final String mApPassword;
    private final InetAddress mInetAddress;
    private final long mTimeoutMillis;
    private volatile boolean mIsInterrupt = false;
    private volatile boolean mIsCancelled = false;
    private volatile IEsptouchResult mResult;
    private volatile DatagramSocket mListenSocket;

    public __EsptouchTask(String apSsid, String apBssid, String apPassword, InetAddress inetAddress, long timeoutMillis) {
        mApSsid = apSsid;
        mApBssid = apBssid;
        mApPassword = apPassword;
        mInetAddress = inetAddress;
        mTimeoutMillis = timeoutMillis;
    }

    @Override
    public boolean isCancelled() {
        return mIsCancelled;
    }

    @Override
    public synchronized void interrupt() {
        // The flags are set first and the socket is closed under the lock, so interrupt() works
        // before, during or after executeForResult binds the socket.
        mIsInterrupt = true;
        mIsCancelled = true;
        if (mListenSocket != null) {
            mListenSocket.close();
        }
    }

    @Override
    public IEsptouchResult executeForResult() throws RuntimeException {
        byte[] ssid = mApSsid.getBytes(StandardCharsets.UTF_8);
        byte[] password = mApPassword.getBytes(StandardCharsets.UTF_8);
        byte[] bssid = parseBssid(mApBssid);
        // An SSID plus password too long for DataCode's index limit throws
        // IllegalArgumentException here, outside the try, straight to the caller.
        IEsptouchGenerator generator = new EsptouchGenerator(ssid, bssid, password, mInetAddress);
        // The device answers with this sum in its first byte; e.g. a 4-byte SSID and an 8-byte
        // password expect 21.
        int expected = ssid.length + password.length + 9;
        try (DatagramSocket send = new DatagramSocket();
             DatagramSocket listen = new DatagramSocket(LISTENING_PORT)) {
            synchronized (this) {
                mListenSocket = listen;
                // Covers an interrupt() that came before the socket was published; the listener
                // then fails at once and ends, and the send loop never starts.
                if (mIsInterrupt) {
                    listen.close();
                }
            }
            Thread listener = new Thread(() -> listen(listen, expected), "EsptouchListener");
            listener.start();
            send.setBroadcast(true);
            InetAddress target = InetAddress.getByName(Constants.DEVICE_BROADCAST_ADDRESS);
            long end = System.currentTimeMillis() + mTimeoutMillis;
            int datumIndex = 0;
            // The datum index carries over between rounds, so each 4 s burst resumes where the
            // last one stopped, while the guide code always restarts at its first length.
            while (!mIsInterrupt && mResult == null && System.currentTimeMillis() < end) {
                sendFor(send, target, generator.getGCBytes2(), 0, GUIDE_CODE_MILLIS, end);
                datumIndex = sendFor(send, target, generator.getDCBytes2(), datumIndex, DATUM_CODE_MILLIS, end);
            }
            // Closing unblocks receive(), so join() returns promptly; once joined, the listener
            // can no longer change mResult before it is read below.
            listen.close();
            listener.join();
        } catch (IOException e) {
            // An interrupt closes the listening socket, so exceptions after it are expected and go
            // unlogged.
            if (!mIsInterrupt) {
                Log.d(TAG, "esptouch failed: " + e);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (mResult != null) {
            return mResult;
        }
        return new EsptouchResult(false, null, null, mIsCancelled);
    }

    /**
     * Sends the datagrams in a loop, from start, for the given time; returns where it stopped.
     */
    private int sendFor(DatagramSocket socket, InetAddress target, byte[][] datagrams, int start, long millis, long end)
            throws IOException {
        // Capped at the overall end, so the last burst is cut short rather than overrunning the
        // time-out.
        long stop = Math.min(System.currentTimeMillis() + millis, end);
        int i = start;
        while (!mIsInterrupt && mResult == null && System.currentTimeMillis() < stop) {
            byte[] data = datagrams[i];
            socket.send(new DatagramPacket(data, data.length, target, TARGET_PORT));
            // Wraps around, so a burst longer than one pass repeats the sequence; at 8 ms between
            // sends, 81 datagrams take about 650 ms a pass.
            i = (i + 1) % datagrams.length;
            try {
                Thread.sleep(INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // A thread interrupt stops the run as interrupt() does, but leaves mIsCancelled
                // false.
                mIsInterrupt = true;
            }
        }
        return i;
    }

    private void listen(DatagramSocket socket, int expected) {
        byte[] buffer = new byte[64];
        try {
            // The one-second receive time-out lets the loop notice mResult or a closed socket;
            // closing during receive throws and ends the thread.
            socket.setSoTimeout(1000);
            while (!socket.isClosed() && mResult == null) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                // Datagrams that are too short are ignored, as are those whose first byte, read
                // unsigned, differs from the expected length.
                if (data.length >= ANSWER_LEN && (data[0] & 0xFF) == expected) {
                    StringBuilder deviceBssid = new StringBuilder();
                    for (int i = 1; i <= 6; i++) {
                        // The BSSID comes out as twelve lowercase hex digits without separators.
                        deviceBssid.append(String.format("%02x", data[i] & 0xFF));
                    }
                    InetAddress address = InetAddress.getByAddress(Arrays.copyOfRange(data, 7, 11));
                    mResult = new EsptouchResult(true, deviceBssid.toString(), address, false);
                }
            }
        } catch (IOException e) {
            // the socket was closed: the task ended
        }
    }

    /**
     * "aa:bb:cc:dd:ee:ff" to its six bytes.
     */
    static byte[] parseBssid(String bssid) {
        String[] parts = bssid.split(":");
        // The array has one entry per colon-separated part, so other formats give more or fewer
        // than six bytes. An empty or non-hex part throws NumberFormatException, and a part above
        // ff keeps only its low byte.
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
