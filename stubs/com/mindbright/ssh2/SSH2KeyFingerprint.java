// Stand-in for the com.mindbright SSH2 library, which no registry serves: key fingerprints.
package com.mindbright.ssh2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SSH2KeyFingerprint
{
    /** The MD5 digest of a key blob, as colon-separated hex. */
    public static String md5Hex(byte[] blob)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(blob))
                hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02x", b & 0xff));
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
