/**
 * Small SHA-1 implementation.
 */
public final class Sha1Digest {
	/**
	 * Holds the single 0x80 byte that starts SHA-1 padding. zeroPad holds one zero byte used to
	 * fill up to the length field.
	 */
	private static final byte[] padBits = new byte[]{-128};
	private static final byte[] zeroPad = new byte[1];
	/**
	 * Five 32-bit chaining words, updated after each 64-byte block.
	 */
	private int[] digestState;
	/**
	 * Slots 0–15 gather the current block as big-endian words. Slots 16–79 hold the message
	 * schedule computed from them.
	 */
	private int[] wordBuffer;
	/**
	 * The number of bytes in the current block, 0 to 63. It resets to 0 after each compression.
	 */
	private int bufferOffset;
	/**
	 * Counts bits, not bytes: updateRange adds 8 for each byte.
	 */
	private long byteCount;

	public Sha1Digest() {
		this.digestState = new int[5];
		this.wordBuffer = new int[80];
		this.initState();
		this.clearWords();
	}

	/**
	 * Resets all digest state and buffered input.
	 */
	public final void reset() {
		this.byteCount = 0L;
		this.bufferOffset = 0;
		this.initState();
		this.clearWords();
	}

	/**
	 * Adds input bytes to the digest buffer.
	 */
	public final void update(byte[] input) {
		this.updateRange(input, 0, input.length);
	}

	/**
	 * Every caller passes offset 0, and input is read from index 0 up to length.
	 */
	private void updateRange(byte[] input, int offset, int length) {
		for (int i = 0; i < length; ++i) {
			// Each word takes four shifts of 8 bits, which push out old contents. For example,
			// bytes 61 62 63 64 (hex) become 0x61626364, so the buffer needs no clearing between
			// blocks.
			this.wordBuffer[this.bufferOffset / 4] <<= 8;
			this.wordBuffer[this.bufferOffset / 4] |= input[i] & 0xFF;
			if (++this.bufferOffset % 64 == 0) {
				int temp;
				int t;
				int e;
				int d;
				int c;
				int b;
				int a;
				Sha1Digest obj = this;
				for (a = 16; a <= 79; ++a) {
					// Expands the 16 input words to 80: W[t] = rotl1(W[t-3] ^ W[t-8] ^ W[t-14] ^
					// W[t-16]).
					obj.wordBuffer[a] = obj.rotateLeft(obj.wordBuffer[a - 3] ^ obj.wordBuffer[a - 8] ^ obj.wordBuffer[a - 14] ^ obj.wordBuffer[a - 16], 1);
				}
				a = obj.digestState[0];
				b = obj.digestState[1];
				c = obj.digestState[2];
				d = obj.digestState[3];
				e = obj.digestState[4];
				for (t = 0; t <= 19; ++t) {
					// ((c ^ d) & b) ^ d equals the SHA-1 choice function (b & c) | (~b & d).
					temp = obj.rotateLeft(a, 5) + ((c ^ d) & b ^ d) + e + obj.wordBuffer[t] + 1518500249;
					e = d;
					d = c;
					c = obj.rotateLeft(b, 30);
					b = a;
					a = temp;
				}
				for (t = 20; t <= 39; ++t) {
					temp = obj.rotateLeft(a, 5) + (b ^ c ^ d) + e + obj.wordBuffer[t] + 1859775393;
					e = d;
					d = c;
					c = obj.rotateLeft(b, 30);
					b = a;
					a = temp;
				}
				for (t = 40; t <= 59; ++t) {
					// b & c | d & (b | c) is the majority function of b, c and d.
					temp = obj.rotateLeft(a, 5) + (b & c | d & (b | c)) + e + obj.wordBuffer[t] - 1894007588;
					e = d;
					d = c;
					c = obj.rotateLeft(b, 30);
					b = a;
					a = temp;
				}
				for (t = 60; t <= 79; ++t) {
					temp = obj.rotateLeft(a, 5) + (b ^ c ^ d) + e + obj.wordBuffer[t] - 899497514;
					e = d;
					d = c;
					c = obj.rotateLeft(b, 30);
					b = a;
					a = temp;
				}
				obj.digestState[0] = obj.digestState[0] + a;
				obj.digestState[1] = obj.digestState[1] + b;
				obj.digestState[2] = obj.digestState[2] + c;
				obj.digestState[3] = obj.digestState[3] + d;
				obj.digestState[4] = obj.digestState[4] + e;
				this.bufferOffset = 0;
			}
			this.byteCount += 8L;
		}
	}

	/**
	 * Finalizes the digest and returns the 20-byte SHA-1 value.
	 */
	public final byte[] digest() {
		// The bit count is taken before padding, because the padding bytes below also pass through
		// updateRange and raise byteCount.
		byte[] bitCount = new byte[8];
		bitCount[0] = (byte)(this.byteCount >> 56 & 255L);
		bitCount[1] = (byte)(this.byteCount >> 48 & 255L);
		bitCount[2] = (byte)(this.byteCount >> 40 & 255L);
		bitCount[3] = (byte)(this.byteCount >> 32 & 255L);
		bitCount[4] = (byte)(this.byteCount >> 24 & 255L);
		bitCount[5] = (byte)(this.byteCount >> 16 & 255L);
		bitCount[6] = (byte)(this.byteCount >> 8 & 255L);
		bitCount[7] = (byte)(this.byteCount & 255L);
		this.updateRange(padBits, 0, 1);
		// Zeros are added until 56 bytes remain in a block, leaving 8 for the length. For a 3-byte
		// input: 3 bytes, then 0x80 makes 4, then 52 zeros reach 56, and the 8 length bytes make
		// 64 and trigger compression. If the 0x80 leaves more than 56 bytes, the zeros run through
		// one compression and on into the next block.
		while (this.bufferOffset != 56) {
			this.updateRange(zeroPad, 0, 1);
		}
		this.updateRange(bitCount, 0, 8);
		int i = 0;
		byte[] digest = new byte[20];
		while (i < 20) {
			// Emits the top byte of each state word and then shifts the word left, giving each
			// word's four bytes in big-endian order.
			digest[i] = (byte)(this.digestState[i / 4] >> 24);
			int word = i++ / 4;
			this.digestState[word] = this.digestState[word] << 8;
		}
		// Resetting lets the same object hash a new message right away.
		this.reset();
		return digest;
	}

	public final void setByteCount(long count) {
		// Replaces the running bit count that digest writes into the length field.
		this.byteCount = count;
	}

	private void initState() {
		this.digestState[0] = 1732584193;
		this.digestState[1] = -271733879;
		this.digestState[2] = -1732584194;
		this.digestState[3] = 271733878;
		this.digestState[4] = -1009589776;
	}

	private void clearWords() {
		for (int i = 0; i < this.wordBuffer.length; ++i) {
			this.wordBuffer[i] = 0;
		}
	}

	/**
	 * Callers use shifts of 1, 5 and 30, which are all within 1–31.
	 */
	private static int rotateLeft(int value, int shift) {
		return value << shift | value >>> 32 - shift;
	}

}
