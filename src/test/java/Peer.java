import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The other account in a test: a bare YMSG client on its own socket, written for the tests, that
 * logs in to the stand-in server, sends packets and collects what arrives.
 */
public class Peer {
    /** One packet: its service and its fields (the first value of each key, plus the raw body). */
    public static class Packet {
        public int service;
        public Map<String, String> fields = new LinkedHashMap<String, String>();
        public String body = "";

        public String get(String key) {
            return fields.get(key);
        }

        public String toString() {
            return service + " " + fields;
        }
    }

    private final Socket socket;
    private final OutputStream out;
    private final LinkedBlockingQueue<Packet> inbox = new LinkedBlockingQueue<Packet>();
    private int session;

    private Peer(String id, String password) throws Exception {
        socket = new Socket("127.0.0.1", App.port());
        out = socket.getOutputStream();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread() {
            public void run() {
                try {
                    while (true) {
                        byte[] head = new byte[20];
                        in.readFully(head);
                        byte[] body = new byte[((head[8] & 255) << 8) | (head[9] & 255)];
                        in.readFully(body);
                        Packet p = new Packet();
                        p.service = ((head[10] & 255) << 8) | (head[11] & 255);
                        session = ((head[16] & 255) << 24) | ((head[17] & 255) << 16) | ((head[18] & 255) << 8) | (head[19] & 255);
                        p.body = new String(body, "ISO-8859-1");
                        String[] parts = p.body.split("\u00c0\u0080", -1);
                        for (int i = 0; i + 1 < parts.length; i += 2) {
                            if (!p.fields.containsKey(parts[i])) {
                                p.fields.put(parts[i], parts[i + 1]);
                            }
                        }
                        inbox.add(p);
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        send(87, "0", id, "1", id);
        String challenge = next(87).get("94");
        send(84, "6", hex("MD5", password + challenge), "96", hex("SHA-1", challenge + password), "0", id, "1", id);
        next(241);
    }

    /** Logs the account in; it fails the test if the server refuses it. */
    public static Peer login(String id, String password) throws Exception {
        return new Peer(id, password);
    }

    private static String hex(String algorithm, String text) throws Exception {
        byte[] d = MessageDigest.getInstance(algorithm).digest(text.getBytes("US-ASCII"));
        return String.format("%0" + d.length * 2 + "x", new BigInteger(1, d));
    }

    /** Sends a packet with the fields given as key, value, key, value ... */
    public synchronized void send(int service, String... fields) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String f : fields) {
            body.write(f.getBytes("US-ASCII"));
            body.write(0xC0);
            body.write(0x80);
        }
        byte[] head = { 'Y', 'M', 'S', 'G', 0, 15, 0, 0, (byte) (body.size() >> 8), (byte) body.size(), (byte) (service >> 8),
                (byte) service, 0, 0, 0, 0, (byte) (session >> 24), (byte) (session >> 16), (byte) (session >> 8), (byte) session };
        out.write(head);
        body.writeTo(out);
        out.flush();
    }

    /** The next packet of this service, skipping others; fails after 10 seconds. */
    public Packet next(int service) throws Exception {
        while (true) {
            Packet p = inbox.poll(10, TimeUnit.SECONDS);
            if (p == null) {
                throw new AssertionError("no packet " + service + " arrived");
            }
            if (p.service == service) {
                return p;
            }
        }
    }

    public void close() throws Exception {
        socket.close();
    }
}
