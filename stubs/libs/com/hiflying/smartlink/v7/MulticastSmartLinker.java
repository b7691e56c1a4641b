// Stand-in for HiFlying SmartLink v7's MulticastSmartLinker (com.hiflying.smartlink.v7). The Wi-Fi module is a device:
// start() sends "PROVISION\n<ssid>\n<password>" (UTF-8) in one UDP datagram to 127.0.0.1:<"deviceUdpPort" setting>;
// each MAC that answers is reported by onLinked, and onCompleted follows once answers stop for SETTLE_MS. With no
// answer (or no port set) within TIMEOUT_MS, onTimeOut. stop() ends the session without further callbacks.
package com.hiflying.smartlink.v7;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hiflying.smartlink.ISmartLinker;
import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

public class MulticastSmartLinker implements ISmartLinker {
    public static final int TIMEOUT_MS = 5000;
    public static final int SETTLE_MS = 500;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final MulticastSmartLinker INSTANCE = new MulticastSmartLinker();

    private volatile OnSmartLinkListener listener;
    private Session session;

    public static MulticastSmartLinker getInstance() {
        return INSTANCE;
    }

    @Override
    public void setOnSmartLinkListener(OnSmartLinkListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void start(Context context, String password, String... ssid) throws Exception {
        stop();
        Object port = context.getSharedPreferences("ycdPrefs", Context.MODE_PRIVATE).getAll().get("deviceUdpPort");
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        byte[] msg = ("PROVISION\n" + (ssid.length > 0 ? ssid[0] : "") + "\n" + password).getBytes(UTF8);
        try {
            if (port != null) socket.send(new DatagramPacket(msg, msg.length, InetAddress.getLoopbackAddress(), Integer.parseInt(port.toString().trim())));
        } catch (Exception e) {
            socket.close();
            throw e;
        }
        session = new Session(socket);
        session.start();
    }

    @Override
    public synchronized void stop() {
        if (session != null) {
            session.stopped = true;
            session.socket.close();
            session = null;
        }
    }

    private final class Session extends Thread {
        final DatagramSocket socket;
        volatile boolean stopped;

        Session(DatagramSocket socket) {
            super("smartlink");
            this.socket = socket;
            setDaemon(true);
        }

        @Override
        public void run() {
            Set<String> macs = new HashSet<>();
            long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            byte[] buf = new byte[256];
            try {
                while (!stopped) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) break;
                    socket.setSoTimeout((int) left);
                    DatagramPacket reply = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(reply);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    final String mac = new String(reply.getData(), 0, reply.getLength(), UTF8).trim();
                    if (!mac.isEmpty() && macs.add(mac)) {
                        deliver(l -> l.onLinked(new SmartLinkedModule(mac)));
                        deadline = System.currentTimeMillis() + SETTLE_MS;
                    }
                }
            } catch (Exception e) {
                // socket closed by stop()
            }
            socket.close();
            if (!stopped) deliver(macs.isEmpty() ? OnSmartLinkListener::onTimeOut : OnSmartLinkListener::onCompleted);
        }

        private void deliver(final Callback callback) {
            new Handler(Looper.getMainLooper()).post(() -> {
                OnSmartLinkListener l = listener;
                if (!stopped && l != null) callback.call(l);
            });
        }
    }

    private interface Callback {
        void call(OnSmartLinkListener listener);
    }
}
