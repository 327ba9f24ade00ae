// Stand-in for the com.mindbright SSH2 library, which no registry serves: host-key fingerprint checks.
package com.mindbright.ssh2;

public class SSH2HostKeyVerifier
{
    public static boolean compareFingerprints(String fingerprint, SSH2Signature signature)
    {
        try
        {
            return SSH2KeyFingerprint.md5Hex(signature.getPublicKeyBlob()).equalsIgnoreCase(fingerprint);
        }
        catch (SSH2SignatureException e)
        {
            return false;
        }
    }
}
