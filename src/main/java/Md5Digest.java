/**
 * Computes MD5 digests on top of BlockDigest, which feeds message data here four bytes at a time.
 * processBlock() packs each group of four bytes into one little-endian word and runs the
 * compression in finishBlock() once 16 words (64 bytes) are collected. processLength() places the
 * 64-bit message bit count in words 14 and 15. finish(out, offset) completes the hash, writes the
 * 16-byte digest and resets the state, so one object can hash several messages one after another.
 */
public final class Md5Digest extends BlockDigest {
   /**
    * Four chaining words; they start from the standard MD5 initial values and are updated after
    * each 64-byte block.
    */
   private int stateA;
   private int stateB;
   private int stateC;
   private int stateD;
   /**
    * Current block as 16 words, with wordCount counting how many are filled; both are zeroed after
    * each block so unused words read as zero.
    */
   private int[] words;
   private int wordCount;

    public Md5Digest() {
        this.words = new int[16];
        this.reset();
    }

    /**
     * Despite its name, this takes one 4-byte word, lowest byte first. Example: bytes 01 02 03 04
     * become the word 0x04030201.
     */
    protected final void processBlock(byte[] in, int offset) {
        this.words[this.wordCount++] = in[offset] & 255 | (in[offset + 1] & 255) << 8 | (in[offset + 2] & 255) << 16 | (in[offset + 3] & 255) << 24;
        if (this.wordCount == 16) {
            this.finishBlock();
        }
    }

    /**
     * Words 14 and 15 must be free for the length. If more than 14 words are already filled, the
     * current block is compressed first, and the length goes into the zeroed fresh block.
     */
    protected final void processLength(long bitLength) {
        if (this.wordCount > 14) {
            this.finishBlock();
        }

        this.words[14] = (int)bitLength;
        this.words[15] = (int)(bitLength >>> 32);
    }

    /**
     * Writes the lowest byte first; each cast keeps only the low 8 bits, so the top byte comes out
     * the same with either shift.
     */
    private static void writeLittleEndian(int value, byte[] out, int offset) {
        out[offset] = (byte)value;
        out[offset + 1] = (byte)(value >>> 8);
        out[offset + 2] = (byte)(value >>> 16);
        out[offset + 3] = (byte)(value >> 24);
    }

    /**
     * out needs 16 bytes from offset. The digest is A, B, C, D in that order, each little-endian.
     * Returns 16, the digest length in bytes.
     */
    public final int finish(byte[] out, int offset) {
        this.finish();
        writeLittleEndian(this.stateA, out, offset);
        writeLittleEndian(this.stateB, out, offset + 4);
        writeLittleEndian(this.stateC, out, offset + 8);
        writeLittleEndian(this.stateD, out, offset + 12);
        this.reset();
        return 16;
    }

    public final void reset() {
        super.reset();
        this.stateA = 1732584193;
        this.stateB = -271733879;
        this.stateC = -1732584194;
        this.stateD = 271733878;
        this.wordCount = 0;

        for (int i = 0; i != this.words.length; i++) {
            this.words[i] = 0;
        }
    }

    /**
     * Valid for n from 1 to 31. Example: rotateLeft(0x80000001, 1) gives 0x00000003.
     */
    private static int rotateLeft(int x, int n) {
        return x << n | x >>> 32 - n;
    }

    /**
     * Bitwise select: each result bit comes from y where x has a 1 and from z where x has a 0.
     * Example: x=0xF0, y=0xAA, z=0x55 gives 0xA5.
     */
    private static int choose(int x, int y, int z) {
        return x & y | ~x & z;
    }

    /**
     * Same select with z as the chooser: bits come from x where z is 1 and from y where z is 0.
     */
    private static int chooseAlt(int x, int y, int z) {
        return x & z | y & ~z;
    }

    /**
     * Runs the four MD5 rounds of 16 steps each on a working copy of the state. Each step adds a
     * round function, one message word and a fixed constant, rotates, and adds the next register.
     * Round 1 takes words in order 0 to 15. Round 2 takes (1 + 5i) mod 16, giving 1, 6, 11, 0 and
     * so on. Round 3 takes (5 + 3i) mod 16, and round 4 takes 7i mod 16.
     */
    protected final void finishBlock() {
        int a = this.stateA;
        int b = this.stateB;
        int c = this.stateC;
        int d = this.stateD;
        a = rotateLeft(a + choose(b, c, d) + this.words[0] - 680876936, 7) + b;
        d = rotateLeft(d + choose(a, b, c) + this.words[1] - 389564586, 12) + a;
        c = rotateLeft(c + choose(d, a, b) + this.words[2] + 606105819, 17) + d;
        b = rotateLeft(b + choose(c, d, a) + this.words[3] - 1044525330, 22) + c;
        a = rotateLeft(a + choose(b, c, d) + this.words[4] - 176418897, 7) + b;
        d = rotateLeft(d + choose(a, b, c) + this.words[5] + 1200080426, 12) + a;
        c = rotateLeft(c + choose(d, a, b) + this.words[6] - 1473231341, 17) + d;
        b = rotateLeft(b + choose(c, d, a) + this.words[7] - 45705983, 22) + c;
        a = rotateLeft(a + choose(b, c, d) + this.words[8] + 1770035416, 7) + b;
        d = rotateLeft(d + choose(a, b, c) + this.words[9] - 1958414417, 12) + a;
        c = rotateLeft(c + choose(d, a, b) + this.words[10] - 42063, 17) + d;
        b = rotateLeft(b + choose(c, d, a) + this.words[11] - 1990404162, 22) + c;
        a = rotateLeft(a + choose(b, c, d) + this.words[12] + 1804603682, 7) + b;
        d = rotateLeft(d + choose(a, b, c) + this.words[13] - 40341101, 12) + a;
        c = rotateLeft(c + choose(d, a, b) + this.words[14] - 1502002290, 17) + d;
        b = rotateLeft(b + choose(c, d, a) + this.words[15] + 1236535329, 22) + c;
        a = rotateLeft(a + chooseAlt(b, c, d) + this.words[1] - 165796510, 5) + b;
        d = rotateLeft(d + chooseAlt(a, b, c) + this.words[6] - 1069501632, 9) + a;
        c = rotateLeft(c + chooseAlt(d, a, b) + this.words[11] + 643717713, 14) + d;
        b = rotateLeft(b + chooseAlt(c, d, a) + this.words[0] - 373897302, 20) + c;
        a = rotateLeft(a + chooseAlt(b, c, d) + this.words[5] - 701558691, 5) + b;
        d = rotateLeft(d + chooseAlt(a, b, c) + this.words[10] + 38016083, 9) + a;
        c = rotateLeft(c + chooseAlt(d, a, b) + this.words[15] - 660478335, 14) + d;
        b = rotateLeft(b + chooseAlt(c, d, a) + this.words[4] - 405537848, 20) + c;
        a = rotateLeft(a + chooseAlt(b, c, d) + this.words[9] + 568446438, 5) + b;
        d = rotateLeft(d + chooseAlt(a, b, c) + this.words[14] - 1019803690, 9) + a;
        c = rotateLeft(c + chooseAlt(d, a, b) + this.words[3] - 187363961, 14) + d;
        b = rotateLeft(b + chooseAlt(c, d, a) + this.words[8] + 1163531501, 20) + c;
        a = rotateLeft(a + chooseAlt(b, c, d) + this.words[13] - 1444681467, 5) + b;
        d = rotateLeft(d + chooseAlt(a, b, c) + this.words[2] - 51403784, 9) + a;
        c = rotateLeft(c + chooseAlt(d, a, b) + this.words[7] + 1735328473, 14) + d;
        b = rotateLeft(b + chooseAlt(c, d, a) + this.words[12] - 1926607734, 20) + c;
        // Round 3 uses plain XOR of the three other registers.
        a = rotateLeft(a + (b ^ c ^ d) + this.words[5] - 378558, 4) + b;
        d = rotateLeft(d + (a ^ b ^ c) + this.words[8] - 2022574463, 11) + a;
        c = rotateLeft(c + (d ^ a ^ b) + this.words[11] + 1839030562, 16) + d;
        b = rotateLeft(b + (c ^ d ^ a) + this.words[14] - 35309556, 23) + c;
        a = rotateLeft(a + (b ^ c ^ d) + this.words[1] - 1530992060, 4) + b;
        d = rotateLeft(d + (a ^ b ^ c) + this.words[4] + 1272893353, 11) + a;
        c = rotateLeft(c + (d ^ a ^ b) + this.words[7] - 155497632, 16) + d;
        b = rotateLeft(b + (c ^ d ^ a) + this.words[10] - 1094730640, 23) + c;
        a = rotateLeft(a + (b ^ c ^ d) + this.words[13] + 681279174, 4) + b;
        d = rotateLeft(d + (a ^ b ^ c) + this.words[0] - 358537222, 11) + a;
        c = rotateLeft(c + (d ^ a ^ b) + this.words[3] - 722521979, 16) + d;
        b = rotateLeft(b + (c ^ d ^ a) + this.words[6] + 76029189, 23) + c;
        a = rotateLeft(a + (b ^ c ^ d) + this.words[9] - 640364487, 4) + b;
        d = rotateLeft(d + (a ^ b ^ c) + this.words[12] - 421815835, 11) + a;
        c = rotateLeft(c + (d ^ a ^ b) + this.words[15] + 530742520, 16) + d;
        b = rotateLeft(b + (c ^ d ^ a) + this.words[2] - 995338651, 23) + c;
        // Round 4 uses y XOR (x OR NOT z).
        a = rotateLeft(a + (c ^ (b | ~d)) + this.words[0] - 198630844, 6) + b;
        d = rotateLeft(d + (b ^ (a | ~c)) + this.words[7] + 1126891415, 10) + a;
        c = rotateLeft(c + (a ^ (d | ~b)) + this.words[14] - 1416354905, 15) + d;
        b = rotateLeft(b + (d ^ (c | ~a)) + this.words[5] - 57434055, 21) + c;
        a = rotateLeft(a + (c ^ (b | ~d)) + this.words[12] + 1700485571, 6) + b;
        d = rotateLeft(d + (b ^ (a | ~c)) + this.words[3] - 1894986606, 10) + a;
        c = rotateLeft(c + (a ^ (d | ~b)) + this.words[10] - 1051523, 15) + d;
        b = rotateLeft(b + (d ^ (c | ~a)) + this.words[1] - 2054922799, 21) + c;
        a = rotateLeft(a + (c ^ (b | ~d)) + this.words[8] + 1873313359, 6) + b;
        d = rotateLeft(d + (b ^ (a | ~c)) + this.words[15] - 30611744, 10) + a;
        c = rotateLeft(c + (a ^ (d | ~b)) + this.words[6] - 1560198380, 15) + d;
        b = rotateLeft(b + (d ^ (c | ~a)) + this.words[13] + 1309151649, 21) + c;
        a = rotateLeft(a + (c ^ (b | ~d)) + this.words[4] - 145523070, 6) + b;
        d = rotateLeft(d + (b ^ (a | ~c)) + this.words[11] - 1120210379, 10) + a;
        c = rotateLeft(c + (a ^ (d | ~b)) + this.words[2] + 718787259, 15) + d;
        b = rotateLeft(b + (d ^ (c | ~a)) + this.words[9] - 343485551, 21) + c;
        // Adds the block result into the chaining state, with wraparound as in 32-bit arithmetic.
        this.stateA += a;
        this.stateB += b;
        this.stateC += c;
        this.stateD += d;
        this.wordCount = 0;

        // Clears the block so the next one, including a length-only final block, starts from
        // zeros.
        for (int i = 0; i != this.words.length; i++) {
            this.words[i] = 0;
        }
    }
}
