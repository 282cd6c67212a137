/**
 * Reads one framed packet at a time from a SocketClient: a 20-byte header whose first four bytes
 * must equal the header string given to the constructor, then a payload whose length the header
 * gives. readPacket resets all state, then fills messageType, statusFlags and textDecoder. It
 * returns status 1 on success, 2 when any receive returns null, or 3 when the header cannot be
 * found again. Recovery progress and timeouts go as "Damage" events to the handler registered on
 * the log list, and a TickTimer runs during recovery with this object as its callback. After
 * close, the reader must not be used.
 */
public final class YmMessageReader implements Resolver {

    private String header;

    /**
     * 0 after reset, 1 packet read, 2 receive failed, 3 resynchronisation gave up.
     */
    public int status;

    /**
     * Header bytes 16 to 19, each read as unsigned 0 to 255.
     */
    public int[] statusFlags;

    private int messageLength;

    public int messageType;

    /**
     * Filled from the last payload and cleared by reset, so decodeText only sees the latest
     * packet.
     */
    public Dictionary textDecoder = new Dictionary();

    private CallbackList log = new CallbackList("YMData");

    private TickTimer recoveryTimer;

    public YmMessageReader(Object handler, String header) {
        super();
        // textDecoder is already built by its field initializer, so reset can clear it here.
        this.reset();
        this.log.addCallback(handler);
        this.header = header;
    }

    public final void close() {
        CallbackList.release(this.log);
        this.log = null;
        TickTimer.release(this.recoveryTimer);
        this.recoveryTimer = null;
        this.statusFlags = null;
        this.textDecoder.clear();
        this.textDecoder = null;
    }

    public final String decodeText(String id) {
        return this.textDecoder.get(id);
    }

    public final void reset() {
        TickTimer.release(this.recoveryTimer);
        this.recoveryTimer = null;

        this.messageLength = 0;
        this.messageType = 0;
        // A new array is made, so a reference a caller kept to the old one keeps its old values.
        this.statusFlags = new int[4];
        this.textDecoder.clear();
        this.status = 0;
    }

    public final int readPacket(SocketClient connection) {
        // Reset first so a failed read leaves no values from the previous packet.
        this.reset();
        byte[] packet;
        if ((packet = connection.receive(20)) == null) {
            this.reset();
            this.status = 2;
            return this.status;
        }
        // Each byte is cast to char directly; a negative byte becomes a char at or above 0xFF80,
        // which cannot equal an ASCII header character.
        if (!new StringBuffer().append((char)packet[0]).append((char)packet[1]).append((char)packet[2]).append((char)packet[3]).toString().equals(this.header)) {
            this.log.invokeString("Damage", "Recover Start");
            //may need to recover from a damaged segment or any possible lost byte
            this.recoveryTimer = new TickTimer();
            this.recoveryTimer.setDelay(1000);
            this.recoveryTimer.logger.addCallback(this);
            this.recoveryTimer.start();
            boolean recovered = false;
            //check byte by byte (max 2048 times), until we match the header again
            for (int checkByte = 0; checkByte < 2048; checkByte++) {
                if (!new StringBuffer().append((char)packet[0]).append((char)packet[1]).append((char)packet[2]).append((char)packet[3]).toString().equals(this.header)) {
                    //shift the bytes to make room for one more
                    for (int shift = 0; shift < 19; shift++) {
                        packet[shift] = packet[shift + 1];
                    }
                    byte[] chunk;
                    if ((chunk = connection.receive(1)) != null) {
                        packet[19] = chunk[0];
                    } else { //received nothing
                        this.reset();
                        this.status = 2;
                        return this.status;
                    }
                } else {
                    recovered = true;
                    break;
                }
            }
            //stop the recovery timer
            TickTimer.release(this.recoveryTimer);
            this.recoveryTimer = null;
            if (!recovered) {
                this.log.invokeString("Damage", "Recover maxsimum byte reached");
                this.reset();
                this.status = 3;
                return this.status;
            }
            this.log.invokeString("Damage", "Recover success");
        }
        // Big-endian 16-bit length: bytes 0x01 and 0x2C give 256 + 44 = 300, and the range is 0 to
        // 65535.
        this.messageLength = ((packet[8] & 0xff) << 8) + (packet[9] & 0xff);
        System.out.println(new StringBuffer().append("LENGTH=").append(packet[8]).append(",").append(packet[9]).append("=").append((packet[8] & 0xff) << 8).append(",").append(packet[9] & 0xff).toString());
        // Message type is read from bytes 10 and 11 in the same big-endian way.
        this.messageType = ((packet[10] & 0xff) << 8) + (packet[11] & 0xff);
        new StringBuffer().append((char)packet[12]).append((char)packet[13]).append((char)packet[14]).append((char)packet[15]).toString();
        this.statusFlags[0] = packet[16] & 0xff;
        this.statusFlags[1] = packet[17] & 0xff;
        this.statusFlags[2] = packet[18] & 0xff;
        this.statusFlags[3] = packet[19] & 0xff;
        byte[] payload;
        if ((payload = connection.receive(this.messageLength)) != null) {
            String trace = new StringBuffer().append(this.messageType).append("=").append(this.messageLength).append("=").append(MessageHandler.fromAsciiBytes(payload)).toString();
            System.out.println(trace);
            // The payload text and textDecoder are passed to Dictionary.parse, and decodeText then
            // reads from textDecoder.
            Dictionary.parse(this.textDecoder, MessageHandler.fromAsciiBytes(payload));
            this.status = 1;
        } else {
            this.reset();
            this.status = 2;
        }
        return this.status;
    }

    /**
     * Called with each recovery timer tick; past tick 600 it logs a timeout and releases the
     * timer, and it always returns 0.
     */
    public final int resolve(String timerId, int tick) {
        if (tick > 600) {
            this.log.invokeString("Damage", "Recover TimeOut");
            TickTimer.release(this.recoveryTimer);
            this.recoveryTimer = null;
        }
        return 0;
    }
}
