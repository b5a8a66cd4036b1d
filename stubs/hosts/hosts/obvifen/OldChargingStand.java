package hosts.obvifen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the old charging stand (the device can't be had here), which takes the home Wi-Fi
 * over its own hotspot "FitPatch-H1": there it listens at 192.168.99.1:6099 for the line
 * com.obvifen.wificonfig.WifiSender writes, "SSID:..,KEY:..,IP:..,PORT:..;" (the network to join
 * and the server to report to). This one listens on a free port of 127.0.0.1 and sets the app's
 * setting obvifen.stand (host:port, read by WifiSetting3Activity where it sends) to it. It reads
 * each connection up to the ';', checks the line's form, keeps the settings and answers "OK" (a
 * reply of at most 12 bytes, as com.obvifen.wificonfig.ResponseReader reads it); a line of another
 * form gets no answer, the connection is closed.
 */
public class OldChargingStand {

    public static final String HOTSPOT = "FitPatch-H1";
    static final Pattern LINE = Pattern.compile("SSID:(.*),KEY:(.*),IP:([^,]*),PORT:(\\d+);", Pattern.DOTALL);

    private final ServerSocket server;
    private String ssid, key, ip;
    private int port;

    public OldChargingStand() throws IOException {
        server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        Thread listener = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "old charging stand");
        listener.setDaemon(true);
        listener.start();
        System.setProperty("obvifen.stand", address());
    }

    /** host:port it listens on. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** The network of the last settings it took (null before any). */
    public synchronized String ssid() {
        return ssid;
    }

    public synchronized String key() {
        return key;
    }

    /** The server of the last settings (IP:PORT). */
    public synchronized String server() {
        return ip == null ? null : ip + ":" + port;
    }

    public void shutdown() throws IOException {
        server.close();
    }

    void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                answer(socket);
            } catch (IOException e) {
                // a broken connection ends only that connection; a closed server ends the loop
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            line.write(b);
            if (b == ';') {
                break;
            }
        }
        Matcher m = LINE.matcher(new String(line.toByteArray(), StandardCharsets.UTF_8));
        if (!m.matches()) {
            return;
        }
        synchronized (this) {
            ssid = m.group(1);
            key = m.group(2);
            ip = m.group(3);
            port = Integer.parseInt(m.group(4));
        }
        OutputStream out = socket.getOutputStream();
        out.write("OK".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        // the app closes its side once it has the answer
        while (in.read() >= 0) {
            // nothing more is expected
        }
    }
}
