/*
 * Checks the hand-written MD5 and SHA-1 classes against the JDK's MessageDigest on an empty
 * string, a short string and a long string. Two further cases check details: MD5 writes its
 * 16-byte result at a given offset into a larger array, and SHA-1 still gives the standard digest
 * when it is handed the message length explicitly.
 */
import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;
import org.junit.Test;

/** The login's challenge response rests on these two digests. */
public class DigestTest {
    /**
     * The long input is two 70-character halves, 140 ASCII bytes in all, so it spans three 64-byte
     * blocks and exercises chaining between blocks as well as the final padding.
     */
    private static final String[] INPUTS = { "", "abc", "0123456789012345678901234567890123456789012345678901234567890123456789"
            + "0123456789012345678901234567890123456789012345678901234567890123456789" };

    @Test
    public void md5MatchesTheJdk() throws Exception {
        for (String input : INPUTS) {
            byte[] data = input.getBytes("US-ASCII");
            Md5Digest md5 = new Md5Digest();
            md5.update(data, 0, data.length);
            byte[] out = new byte[16];
            md5.finish(out, 0);
            assertArrayEquals(input, MessageDigest.getInstance("MD5").digest(data), out);
        }
    }

    @Test
    public void md5IsWrittenAtTheGivenOffset() throws Exception {
        byte[] data = "abc".getBytes("US-ASCII");
        Md5Digest md5 = new Md5Digest();
        md5.update(data, 0, data.length);
        byte[] out = new byte[20];
        // The result must fill bytes 4 through 19 of the 20-byte array and leave bytes 0 to 3 at
        // zero.
        md5.finish(out, 4);
        byte[] expected = new byte[20];
        System.arraycopy(MessageDigest.getInstance("MD5").digest(data), 0, expected, 4, 16);
        assertArrayEquals(expected, out);
    }

    @Test
    public void sha1MatchesTheJdk() throws Exception {
        for (String input : INPUTS) {
            byte[] data = input.getBytes("US-ASCII");
            Sha1Digest sha1 = new Sha1Digest();
            sha1.update(data);
            assertArrayEquals(input, MessageDigest.getInstance("SHA-1").digest(data), sha1.digest());
        }
    }

    @Test
    public void sha1TakesTheBitCountItIsGiven() throws Exception {
        byte[] data = "abc".getBytes("US-ASCII");
        Sha1Digest sha1 = new Sha1Digest();
        sha1.update(data);
        // The value passed is the length in bits, 3 * 8 = 24, and the digest must still match the
        // JDK's.
        sha1.setByteCount(data.length * 8L);
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), sha1.digest());
    }
}
