// Stand-in for EspTouch's EsptouchTask (com.espressif.iot.esptouch). The Wi-Fi module is a device: the task sends
// "PROVISION\n<ssid>\n<password>" (UTF-8) in one UDP datagram to 127.0.0.1:<"deviceUdpPort" setting> and collects the
// MACs that answer until TIMEOUT_MS (or expectCount answers). No answer gives one failed result; interrupt() gives
// one cancelled result.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EsptouchTask implements IEsptouchTask {
    public static final int TIMEOUT_MS = 5000;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final byte[] ssid, password;
    private final Context context;
    private IEsptouchListener listener;
    private volatile boolean cancelled;
    private volatile DatagramSocket socket;

    /** bssid and encryptor are not needed by the stand-in device. */
    public EsptouchTask(byte[] ssid, byte[] bssid, byte[] password, Object encryptor, Context context) {
        this.ssid = ssid;
        this.password = password;
        this.context = context;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectCount) {
        // No main-thread or run-once check here; the EspTouch library throws when
        // executeForResults runs on the main thread or when the task is executed a second time.
        Set<String> macs = new LinkedHashSet<>();
        List<IEsptouchResult> results = new ArrayList<>();
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            socket = s;
            if (cancelled) return cancelledResult();
            Object port = context.getSharedPreferences("ycdPrefs", Context.MODE_PRIVATE).getAll().get("deviceUdpPort");
            byte[] msg = ("PROVISION\n" + new String(ssid, UTF8) + "\n" + new String(password, UTF8)).getBytes(UTF8);
            if (port != null) s.send(new DatagramPacket(msg, msg.length, InetAddress.getLoopbackAddress(), Integer.parseInt(port.toString().trim())));
            long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            byte[] buf = new byte[256];
            while (expectCount <= 0 || macs.size() < expectCount) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                s.setSoTimeout((int) left);
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(reply);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String mac = new String(reply.getData(), 0, reply.getLength(), UTF8).trim();
                if (!mac.isEmpty() && macs.add(mac)) {
                    Result r = new Result(true, mac, false);
                    results.add(r);
                    if (listener != null) listener.onEsptouchResultAdded(r);
                }
            }
        } catch (SocketException e) {
            if (cancelled) return cancelledResult();
        } catch (Exception e) {
            // no device reachable: reported as not successful below
        } finally {
            socket = null;
        }
        if (cancelled) return cancelledResult();
        if (results.isEmpty()) results.add(new Result(false, null, false));
        return results;
    }

    @Override
    public void interrupt() {
        cancelled = true;
        DatagramSocket s = socket;
        if (s != null) s.close();
    }

    private static List<IEsptouchResult> cancelledResult() {
        List<IEsptouchResult> list = new ArrayList<>();
        list.add(new Result(false, null, true));
        return list;
    }

    private static final class Result implements IEsptouchResult {
        private final boolean suc, cancelled;
        private final String bssid;

        Result(boolean suc, String bssid, boolean cancelled) {
            this.suc = suc;
            this.bssid = bssid;
            this.cancelled = cancelled;
        }

        @Override public boolean isSuc() { return suc; }

        @Override public String getBssid() { return bssid; }

        @Override public boolean isCancelled() { return cancelled; }
    }
}
