/**
 * Answers the login challenge: MD5 of password plus challenge and SHA-1 of challenge plus
 * password, each as lowercase hex (fields 6 and 96 of the login packet).
 */
public final class Authenticator
{
    private Md5Digest md5 = new Md5Digest();
    private Sha1Digest sha1 = new Sha1Digest();

    public final String[] authenticate(String password, String challenge)
    {
        byte[] data = new StringBuffer(password).append(challenge).toString().getBytes();
        byte[] hash = new byte[16];
        md5.update(data, 0, data.length);
        md5.finish(hash, 0);
        sha1.update(new StringBuffer(challenge).append(password).toString().getBytes());
        return new String[] { toHex(hash), toHex(sha1.digest()) };
    }

    public final void release()
    {
        md5 = null;
        sha1 = null;
    }

    private static String toHex(byte[] data)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < data.length; i++)
        {
            // The 0x100 bit keeps the leading zero; substring drops the extra digit it adds.
            buffer.append(Integer.toHexString((data[i] & 0xff) | 0x100).substring(1));
        }
        return buffer.toString();
    }
}
