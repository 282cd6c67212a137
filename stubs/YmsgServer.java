/**
 * Stand-in for the YMSG v15 messenger server (the real servers are gone): a small loopback server
 * that logs accounts in, keeps their lists and presence in memory and relays between them.
 *
 * Start it from the project root with:  java stubs/YmsgServer.java [port] [accountsFile]
 * (defaults 5050 and stubs/accounts.txt). In the app, set Setting -> Yahoo Server to 127.0.0.1
 * and Yahoo Port to the same port. Ctrl-C stops it. Tests call YmsgServer.start(0, file), which
 * returns the bound port, and YmsgServer.stop().
 *
 * Framing: a 20-byte header ("YMSG", version 15, vendor 0, body length, service, status, session
 * id), then key C0 80 value C0 80 ... Only ASCII goes out: other characters become '?'.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each accepted socket becomes a Conn with an odd random session id, read on its own thread, and
 * every packet it yields is passed to handle while holding the server's monitor, so accounts,
 * rooms and conns are changed one packet at a time. Until a Conn has an account, handle answers
 * only 87 with a random challenge and 84 by checking the two digests. A successful login sends 241
 * (groups and buddies), 240 (visible online buddies), presence to watchers, the mail count and any
 * queued packets. A closed or logged-off Conn goes through dropped, which broadcasts offline and
 * removes the account from its conferences.
 */
public class YmsgServer {
    private static YmsgServer running;

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Room> rooms = new HashMap<String, Room>();
    private final Set<Conn> conns = new HashSet<Conn>();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket listener;
    private Thread acceptor;

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 5050,
                args.length > 1 ? args[1] : "stubs/accounts.txt");
        Thread acceptor = running.acceptor;
        Runtime.getRuntime().addShutdownHook(new Thread(YmsgServer::stop));
        log("listening on 127.0.0.1:" + port + " (Ctrl-C stops)");
        acceptor.join();
    }

    /** Loads the accounts and listens on 127.0.0.1 (port 0 = a free port); returns the bound port. */
    public static synchronized int start(int port, String accountsFile) throws IOException {
        stop();
        YmsgServer server = new YmsgServer();
        server.load(accountsFile);
        server.listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        server.acceptor = new Thread(server::acceptLoop, "ymsg-accept");
        server.acceptor.setDaemon(true);
        server.acceptor.start();
        running = server;
        return server.listener.getLocalPort();
    }

    /** Closes the listener and every connection; the in-memory state is dropped. */
    public static synchronized void stop() {
        YmsgServer server = running;
        running = null;
        if (server == null)
            return;
        try {
            server.listener.close();
        } catch (IOException e) {
        }
        synchronized (server) {
            for (Conn c : new ArrayList<Conn>(server.conns))
                c.close();
        }
        log("stopped");
    }

    private void acceptLoop() {
        try {
            while (true) {
                Conn c = new Conn(listener.accept(), random.nextInt() | 1);
                synchronized (this) {
                    conns.add(c);
                }
                Thread t = new Thread(c, "ymsg-conn");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // listener closed
        }
    }

    // ---------------------------------------------------------------- accounts file

    /**
     * One account per line: id | password | unread mail | Group=buddy,buddy; Other=buddy
     * Blank lines and lines starting with '#' are skipped.
     */
    private void load(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            Account a = new Account(f[0].trim().toLowerCase(), f.length > 1 ? f[1].trim() : "");
            if (f.length > 2 && f[2].trim().length() > 0)
                a.mail = Integer.parseInt(f[2].trim());
            if (f.length > 3) {
                for (String g : f[3].split(";")) {
                    int eq = g.indexOf('=');
                    String name = (eq < 0 ? g : g.substring(0, eq)).trim();
                    if (name.length() == 0)
                        continue;
                    List<String> buddies = a.group(name);
                    if (eq >= 0)
                        for (String b : g.substring(eq + 1).split(","))
                            if (b.trim().length() > 0)
                                buddies.add(b.trim().toLowerCase());
                }
            }
            accounts.put(a.id, a);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(Conn c, Packet p) {
        Account me = c.account;
        if (me == null) {
            if (p.service == 87)
                challenge(c, p);
            else if (p.service == 84)
                login(c, p);
            return;
        }
        switch (p.service) {
        case 2: // LOGOFF
            dropped(c);
            c.close();
            break;
        case 6: // MESSAGE, "<ding>" is a buzz and relayed the same way
            relay(me, p.get("5"), new Packet(6).put("4", me.id).put("5", lower(p.get("5"))).put("14", p.get("14"))
                    .put("15", String.valueOf(System.currentTimeMillis() / 1000)));
            break;
        case 75: // NOTIFY: typing or webcam invite
            relay(me, p.get("5"), new Packet(75).put("4", me.id).put("5", lower(p.get("5"))).put("49", p.get("49"))
                    .put("14", p.get("14")).put("13", p.get("13")));
            break;
        case 198: // status update: 10=code, 19=custom text, 47=busy
            me.status = parse(p.get("10"));
            me.custom = nz(p.get("19"));
            me.busy = nz(p.get("47"));
            me.invisible = false;
            broadcastPresence(me);
            break;
        case 197: // 13=2 go invisible, 13=1 visible again
            if ("2".equals(p.get("13")) && !me.invisible) {
                me.invisible = true;
                broadcastOffline(me);
            } else if ("1".equals(p.get("13")) && me.invisible) {
                me.invisible = false;
                broadcastPresence(me);
            }
            break;
        case 131:
            addBuddy(me, p);
            break;
        case 214:
            authorize(me, p);
            break;
        case 132: { // remove buddy
            String buddy = lower(p.get("7"));
            List<String> g = me.groups.get(nz(p.get("65")));
            if (g != null && g.remove(buddy) && g.isEmpty())
                me.groups.remove(nz(p.get("65")));
            if (!me.hasBuddy(buddy))
                me.pending.remove(buddy);
            c.send(new Packet(132).put("1", me.id).put("7", p.get("7")).put("65", p.get("65")).put("66", "0"));
            break;
        }
        case 231: { // move buddy from 224 to 264
            String buddy = lower(p.get("7"));
            List<String> old = me.groups.get(nz(p.get("224")));
            if (old != null && old.remove(buddy) && old.isEmpty())
                me.groups.remove(nz(p.get("224")));
            List<String> to = me.group(nz(p.get("264")));
            if (!to.contains(buddy))
                to.add(buddy);
            c.send(new Packet(231).put("7", p.get("7")).put("224", p.get("224")).put("264", p.get("264")).put("66", "0"));
            break;
        }
        case 137: { // rename group 67 to 65
            String oldName = nz(p.get("67")), newName = nz(p.get("65"));
            List<String> old = me.groups.remove(oldName);
            if (old != null) {
                List<String> to = me.group(newName);
                for (String b : old)
                    if (!to.contains(b))
                        to.add(b);
            }
            c.send(new Packet(137).put("66", old != null ? "0" : "3").put("67", oldName).put("65", newName));
            break;
        }
        case 133: { // ignore (13=1) or unignore (13=2)
            String who = lower(p.get("7")), act = nz(p.get("13")), rc;
            if (act.equals("1"))
                rc = me.hasBuddy(who) ? "12" : me.ignored.add(who) ? "0" : "2";
            else
                rc = me.ignored.remove(who) ? "0" : "3";
            c.send(new Packet(133).put("0", p.get("7")).put("13", act).put("66", rc));
            break;
        }
        case 185: { // stealth on (31=1) or off (31=2): a stealthed buddy sees this account offline
            String who = lower(p.get("7"));
            boolean on = "1".equals(p.get("31"));
            boolean changed = on ? me.stealth.add(who) : me.stealth.remove(who);
            c.send(new Packet(185).put("7", p.get("7")).put("31", p.get("31")).put("66", "0"));
            Account w = accounts.get(who);
            if (changed && w != null && w.conn != null && watches(w, me) && !me.invisible)
                w.conn.send(on ? new Packet(2).put("7", me.id) : presence(198, me));
            break;
        }
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
            conference(me, p);
            break;
        default: // 18 PING, 210, 220, 183 and anything else: nothing to do
        }
    }

    // ---------------------------------------------------------------- login

    private void challenge(Conn c, Packet p) {
        c.loginId = lower(p.get("1") != null ? p.get("1") : p.get("0"));
        StringBuilder s = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < 24; i++)
            s.append(chars.charAt(random.nextInt(chars.length())));
        c.challenge = s.toString();
        c.send(new Packet(87).put("1", c.loginId).put("94", c.challenge));
    }

    private void login(Conn c, Packet p) {
        Account me = c.loginId == null ? null : accounts.get(c.loginId);
        if (me == null || !hex("MD5", me.password + c.challenge).equals(p.get("6"))
                || !hex("SHA-1", c.challenge + me.password).equals(p.get("96"))) {
            c.send(new Packet(84).put("66", "13"));
            c.close();
            return;
        }
        if (me.conn != null) // a second login replaces the first connection
            me.conn.close();
        c.account = me;
        c.label = me.id;
        me.conn = c;
        me.status = 0;
        me.custom = "";
        me.busy = "";
        me.invisible = p.status == 12; // the 84 header carries the initial presence

        // 241: a 65 starts each group, a 7 each buddy; ignored names follow the last group
        Packet list = new Packet(241);
        for (Map.Entry<String, List<String>> g : me.groups.entrySet()) {
            list.put("65", g.getKey());
            for (String b : g.getValue()) {
                list.put("7", b);
                if (me.stealth.contains(b))
                    list.put("317", "2");
                if (me.pending.contains(b))
                    list.put("231", "1");
            }
        }
        if (!me.groups.isEmpty())
            for (String b : me.ignored)
                list.put("7", b).put("301", "320");
        c.send(list);

        // 240: the online buddies this account may see
        Packet online = new Packet(240);
        for (String b : me.buddies()) {
            Account a = accounts.get(b);
            if (a != null && !me.pending.contains(b) && visibleTo(a, me))
                online.fields.addAll(presence(240, a).fields);
        }
        c.send(online);

        if (!me.invisible)
            broadcastPresence(me);
        if (me.mail > 0)
            c.send(new Packet(11).put("9", String.valueOf(me.mail)));
        for (Packet q : me.queue)
            c.send(q);
        me.queue.clear();
    }

    /** Called once per connection when it logs off or its socket closes. */
    private void dropped(Conn c) {
        conns.remove(c);
        Account me = c.account;
        if (me == null || me.conn != c)
            return;
        me.conn = null;
        if (!me.invisible)
            broadcastOffline(me);
        for (Iterator<Map.Entry<String, Room>> it = rooms.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Room> e = it.next();
            if (e.getValue().members.remove(me.id) == null)
                continue;
            for (String m : e.getValue().joined(null))
                sendTo(m, new Packet(27).put("57", e.getKey()).put("56", me.id));
            if (e.getValue().joined(null).isEmpty())
                it.remove();
        }
    }

    // ---------------------------------------------------------------- presence and relay

    /** w keeps x in its list and x has accepted. */
    private boolean watches(Account w, Account x) {
        return w.hasBuddy(x.id) && !w.pending.contains(x.id);
    }

    /** x is online for w: connected, not invisible, and not stealthed from w. */
    private boolean visibleTo(Account x, Account w) {
        return x.conn != null && !x.invisible && !x.stealth.contains(w.id);
    }

    private Packet presence(int service, Account x) {
        return new Packet(service).put("7", x.id).put("10", String.valueOf(x.status)).put("19", x.custom)
                .put("47", x.busy);
    }

    private void broadcastPresence(Account x) {
        for (Account w : accounts.values())
            if (w != x && w.conn != null && watches(w, x) && visibleTo(x, w))
                w.conn.send(presence(198, x));
    }

    private void broadcastOffline(Account x) {
        for (Account w : accounts.values())
            if (w != x && w.conn != null && watches(w, x))
                w.conn.send(new Packet(2).put("7", x.id));
    }

    /** Sends to an online account that does not ignore the sender; otherwise drops it. */
    private void relay(Account from, String to, Packet p) {
        Account t = accounts.get(lower(to));
        if (t != null && t.conn != null && !t.ignored.contains(from.id))
            t.conn.send(p);
    }

    private void sendTo(String id, Packet p) {
        Account t = accounts.get(lower(id));
        if (t != null && t.conn != null)
            t.conn.send(p);
    }

    /** Sends now, or at the account's next login. */
    private void deliver(Account t, Packet p) {
        if (t.conn != null)
            t.conn.send(p);
        else
            t.queue.add(p);
    }

    // ---------------------------------------------------------------- contact requests

    private void addBuddy(Account me, Packet p) {
        String buddy = lower(p.get("7"));
        String group = p.get("65") != null ? p.get("65") : "Friends";
        boolean known = me.hasBuddy(buddy) && !me.pending.contains(buddy);
        List<String> g = me.group(group);
        if (!g.contains(buddy))
            g.add(buddy);
        me.conn.send(new Packet(131).put("1", me.id).put("7", p.get("7")).put("65", group).put("66", "0"));
        if (known)
            return;
        me.pending.add(buddy);
        Account t = accounts.get(buddy);
        if (t != null && !t.ignored.contains(me.id))
            deliver(t, new Packet(214).put("4", me.id).put("5", t.id).put("14", p.get("14")));
    }

    /** The answer to a request: 5=asker, 13=1 accept or 2 reject with 14=reason. */
    private void authorize(Account me, Packet p) {
        Account asker = accounts.get(lower(p.get("5")));
        if (asker == null)
            return;
        boolean accept = "1".equals(p.get("13"));
        if (asker.pending.remove(me.id) && !accept)
            for (Iterator<List<String>> it = asker.groups.values().iterator(); it.hasNext();) {
                List<String> g = it.next();
                if (g.remove(me.id) && g.isEmpty())
                    it.remove();
            }
        deliver(asker, new Packet(214).put("4", me.id).put("5", asker.id).put("13", accept ? "1" : "2")
                .put("14", p.get("14")));
        if (accept && asker.conn != null && watches(asker, me) && visibleTo(me, asker))
            asker.conn.send(presence(198, me));
    }

    // ---------------------------------------------------------------- conferences

    private void conference(Account me, Packet p) {
        String name = nz(p.get("57"));
        Room r = rooms.get(name);
        switch (p.service) {
        case 24: { // invite: a new room hosted by the sender
            r = new Room();
            r.members.put(me.id, true);
            for (String inv : p.all("52"))
                if (!inv.equals(me.id))
                    r.members.put(inv, false);
            rooms.put(name, r);
            for (String inv : r.invited())
                sendTo(inv, invite(24, me, name, p.get("58"), r, inv).put("13", nz(p.get("13"))));
            break;
        }
        case 28: { // invite more: 51 = new invitees; joined members get the new list
            if (r == null)
                rooms.put(name, r = new Room());
            r.members.put(me.id, true);
            List<String> fresh = new ArrayList<String>();
            for (String inv : p.all("51"))
                if (!r.members.containsKey(inv)) {
                    r.members.put(inv, false);
                    fresh.add(inv);
                }
            for (String inv : fresh)
                sendTo(inv, invite(28, me, name, p.get("58"), r, inv).put("13", nz(p.get("13"))));
            for (String m : r.joined(me.id))
                sendTo(m, invite(28, me, name, p.get("58"), r, m).put("13", nz(p.get("13"))));
            break;
        }
        case 25: // join: one packet per member in 3; a room whose members all left is gone (23)
            if (r == null) {
                sendTo(me.id, new Packet(23).put("57", name).put("14", "Conference not found"));
                break;
            }
            r.members.put(me.id, true);
            sendTo(p.get("3"), new Packet(25).put("57", name).put("53", me.id));
            break;
        case 26: // decline
            if (r != null)
                r.members.remove(me.id);
            sendTo(p.get("3"), new Packet(26).put("57", name).put("54", me.id).put("14", p.get("14")));
            break;
        case 27: // leave
            if (r != null && r.members.remove(me.id) != null && r.joined(null).isEmpty())
                rooms.remove(name);
            sendTo(p.get("3"), new Packet(27).put("57", name).put("56", me.id));
            break;
        case 29: // message to each member listed in 53
            for (String m : p.all("53"))
                if (!m.equals(me.id))
                    sendTo(m, new Packet(29).put("57", name).put("3", me.id).put("14", p.get("14")));
            break;
        default:
        }
    }

    /** 24/28 for one recipient: 50=inviter, 57, 58, 52=other invitees, 53=joined members. */
    private Packet invite(int service, Account from, String name, String msg, Room r, String to) {
        Packet q = new Packet(service).put("50", from.id).put("57", name).put("58", msg);
        for (String m : r.invited())
            if (!m.equals(to))
                q.put("52", m);
        for (String m : r.joined(to))
            q.put("53", m);
        return q;
    }

    // ---------------------------------------------------------------- helpers

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.US_ASCII)))
                s.append(String.format("%02x", b & 0xff));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static void log(String line) {
        System.out.println(line);
    }

    // ---------------------------------------------------------------- model

    static final class Account {
        final String id, password;
        int mail;
        final Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
        final Set<String> pending = new LinkedHashSet<String>(), ignored = new LinkedHashSet<String>(),
                stealth = new LinkedHashSet<String>();
        final List<Packet> queue = new ArrayList<Packet>();
        Conn conn;
        int status;
        String custom = "", busy = "";
        boolean invisible;

        Account(String id, String password) {
            this.id = id;
            this.password = password;
        }

        List<String> group(String name) {
            List<String> g = groups.get(name);
            if (g == null)
                groups.put(name, g = new ArrayList<String>());
            return g;
        }

        Set<String> buddies() {
            Set<String> all = new LinkedHashSet<String>();
            for (List<String> g : groups.values())
                all.addAll(g);
            return all;
        }

        boolean hasBuddy(String id) {
            return buddies().contains(id);
        }
    }

    /** Conference members: true = joined, false = invited. */
    static final class Room {
        final Map<String, Boolean> members = new LinkedHashMap<String, Boolean>();

        List<String> joined(String except) {
            List<String> l = new ArrayList<String>();
            for (Map.Entry<String, Boolean> e : members.entrySet())
                if (e.getValue() && !e.getKey().equals(except))
                    l.add(e.getKey());
            return l;
        }

        List<String> invited() {
            List<String> l = new ArrayList<String>();
            for (Map.Entry<String, Boolean> e : members.entrySet())
                if (!e.getValue())
                    l.add(e.getKey());
            return l;
        }
    }

    /** A packet: service, header status and the fields in order (duplicate keys kept). */
    static final class Packet {
        final int service;
        int status;
        final List<String[]> fields = new ArrayList<String[]>();

        Packet(int service) {
            this.service = service;
        }

        Packet put(String key, String value) {
            fields.add(new String[] { key, value == null ? "" : value });
            return this;
        }

        String get(String key) {
            for (String[] f : fields)
                if (f[0].equals(key))
                    return f[1];
            return null;
        }

        /** Every value of a repeated key, lowercased (they are account ids). */
        List<String> all(String key) {
            List<String> l = new ArrayList<String>();
            for (String[] f : fields)
                if (f[0].equals(key))
                    l.add(f[1].toLowerCase());
            return l;
        }

        public String toString() {
            StringBuilder s = new StringBuilder().append(service);
            for (String[] f : fields)
                s.append(' ').append(f[0]).append('=').append(f[1]);
            return s.toString();
        }
    }

    /** One client connection, read on its own thread. */
    final class Conn implements Runnable {
        final Socket socket;
        final int session;
        Account account;
        String label, loginId, challenge;
        private final DataInputStream in;
        private final OutputStream out;

        Conn(Socket socket, int session) throws IOException {
            this.socket = socket;
            this.session = session;
            this.label = "#" + socket.getPort();
            this.in = new DataInputStream(socket.getInputStream());
            this.out = socket.getOutputStream();
        }

        public void run() {
            try {
                Packet p;
                while ((p = read()) != null) {
                    log("in  " + label + " " + p);
                    synchronized (YmsgServer.this) {
                        handle(this, p);
                    }
                }
            } catch (IOException e) {
                // socket closed or a broken header
            } finally {
                synchronized (YmsgServer.this) {
                    dropped(this);
                }
                close();
            }
        }

        private Packet read() throws IOException {
            byte[] h = new byte[20];
            try {
                in.readFully(h);
            } catch (EOFException e) {
                return null;
            }
            if (h[0] != 'Y' || h[1] != 'M' || h[2] != 'S' || h[3] != 'G')
                throw new IOException("not a YMSG header");
            Packet p = new Packet(((h[10] & 0xff) << 8) | (h[11] & 0xff));
            p.status = ((h[12] & 0xff) << 24) | ((h[13] & 0xff) << 16) | ((h[14] & 0xff) << 8) | (h[15] & 0xff);
            byte[] body = new byte[((h[8] & 0xff) << 8) | (h[9] & 0xff)];
            in.readFully(body);
            // the body is key C0 80 value C0 80 ...; C0 never occurs inside UTF-8 text
            List<String> parts = new ArrayList<String>();
            int start = 0;
            for (int i = 0; i + 1 < body.length; i++)
                if (body[i] == (byte) 0xC0 && body[i + 1] == (byte) 0x80) {
                    parts.add(new String(body, start, i - start, StandardCharsets.UTF_8));
                    start = ++i + 1;
                }
            for (int i = 0; i + 1 < parts.size(); i += 2)
                p.put(parts.get(i), parts.get(i + 1));
            return p;
        }

        void send(Packet p) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (String[] f : p.fields)
                for (String s : f) {
                    for (int i = 0; i < s.length(); i++)
                        body.write(s.charAt(i) < 128 ? s.charAt(i) : '?');
                    body.write(0xC0);
                    body.write(0x80);
                }
            int n = body.size();
            byte[] h = { 'Y', 'M', 'S', 'G', 0, 15, 0, 0, (byte) (n >> 8), (byte) n, (byte) (p.service >> 8),
                    (byte) p.service, 0, 0, 0, 0, (byte) (session >> 24), (byte) (session >> 16), (byte) (session >> 8),
                    (byte) session };
            log("out " + label + " " + p);
            try {
                synchronized (out) {
                    out.write(h);
                    body.writeTo(out);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
