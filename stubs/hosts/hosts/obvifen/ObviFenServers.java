package hosts.obvifen;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the three servers the app talks to and that can't be had: its HTTP API with the live
 * stream's WebSocket on the same host (ApiHost, StreamHost) and Aliyun OSS (OssHost), served on this
 * machine by okhttp's MockWebServer. start() runs them once (per class loader) on free ports of
 * 127.0.0.1 and sets the app's settings obvifen.server and obvifen.oss to them, so it must run before
 * the app's BasicService and OssConfig are first used. Run standalone with
 * {@code mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=hosts.obvifen.ObviFenServers}
 * (the ports are free ones, or those of -Dobvifen.server=127.0.0.1:port and -Dobvifen.oss=127.0.0.1:port).
 */
public class ObviFenServers {

    public final OssHost oss = new OssHost("lifeon");
    public final ApiHost api = new ApiHost(oss);
    final MockWebServer apiServer = new MockWebServer();
    final MockWebServer ossServer = new MockWebServer();

    private static ObviFenServers running;
    /** MockWebServer logs every request; kept here so the level set on it stays. */
    static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());

    static {
        LOG.setLevel(Level.WARNING);
    }

    public static synchronized ObviFenServers start() throws IOException {
        if (running == null) {
            ObviFenServers servers = new ObviFenServers();
            servers.listen(0, 0);
            running = servers;
        }
        return running;
    }

    void listen(int apiPort, int ossPort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        apiServer.setDispatcher(forget(apiServer, api));
        ossServer.setDispatcher(forget(ossServer, oss));
        apiServer.start(local, apiPort);
        ossServer.start(local, ossPort);
        api.setBaseUrl("http://" + apiAddress());
        api.publishFirmware("1.0.1", firmwareHex());
        System.setProperty("obvifen.server", apiAddress());
        System.setProperty("obvifen.oss", ossAddress());
    }

    /** host:port of the API and stream. */
    public String apiAddress() {
        return "127.0.0.1:" + apiServer.getPort();
    }

    /** host:port of OSS. */
    public String ossAddress() {
        return "127.0.0.1:" + ossServer.getPort();
    }

    /** Hands each request to the host and drops the copy MockWebServer keeps of it. */
    static Dispatcher forget(final MockWebServer server, final Dispatcher host) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                server.takeRequest(0, TimeUnit.MILLISECONDS);
                return host.dispatch(request);
            }
        };
    }

    /** A small patch firmware in Intel HEX: 64 bytes at 0x0000 and the end-of-file record. */
    static byte[] firmwareHex() {
        StringBuilder hex = new StringBuilder();
        for (int address = 0; address < 64; address += 16) {
            int sum = 16 + (address >> 8) + (address & 0xff);
            StringBuilder line = new StringBuilder(String.format(":10%04X00", address));
            for (int i = 0; i < 16; i++) {
                int b = (address + i) * 7 & 0xff;
                sum += b;
                line.append(String.format("%02X", b));
            }
            hex.append(line).append(String.format("%02X", -sum & 0xff)).append("\r\n");
        }
        return hex.append(":00000001FF\r\n").toString().getBytes();
    }

    /** A time-limited service card (type 1, as the app reads card types) of the given days, as main issues. */
    public String issueServiceCard(int days) {
        return api.issueAuthCode("1", days);
    }

    /** The port a setting (host:port) names, 0 (a free one) without it. */
    static int port(String setting) {
        String value = System.getProperty(setting, "");
        return value.contains(":") ? Integer.parseInt(value.substring(value.lastIndexOf(':') + 1)) : 0;
    }

    public static void main(String[] args) throws Exception {
        ObviFenServers servers = new ObviFenServers();
        servers.listen(port("obvifen.server"), port("obvifen.oss"));
        System.out.println("API and stream: http://" + servers.apiAddress() + "  (-Dobvifen.server=" + servers.apiAddress() + ")");
        System.out.println("OSS:            http://" + servers.ossAddress() + "  (-Dobvifen.oss=" + servers.ossAddress() + ")");
        for (int days : new int[]{30, 365}) {
            System.out.println("service card (" + days + " days): " + servers.issueServiceCard(days));
        }
        Thread.currentThread().join();
    }
}
