// Stand-in for the com.mindbright SSH2 library, which no registry serves: a key of an SSH2 signature algorithm: the server's host key, or the private and public key of a login.
package com.mindbright.ssh2;

import java.security.PrivateKey;
import java.security.PublicKey;

import net.schmizz.sshj.common.Buffer;

public class SSH2Signature
{
    private final String algorithm;
    private PrivateKey privateKey;
    private PublicKey publicKey;

    SSH2Signature(String algorithm)
    {
        this.algorithm = algorithm;
    }

    public static SSH2Signature getInstance(String algorithm)
    {
        return new SSH2Signature(algorithm);
    }

    /**
     * Only keeps the key here, unlike MindTerm's initSign, which readies the signature for
     * signing.
     */
    public void initSign(PrivateKey key)
    {
        privateKey = key;
    }

    public void setPublicKey(PublicKey key)
    {
        publicKey = key;
    }

    public PublicKey getPublicKey()
    {
        return publicKey;
    }

    PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    /** The public key in the SSH2 wire format. */
    public byte[] getPublicKeyBlob() throws SSH2SignatureException
    {
        try
        {
            return new Buffer.PlainBuffer().putPublicKey(publicKey).getCompactData();
        }
        catch (RuntimeException e)
        {
            throw new SSH2SignatureException("no " + algorithm + " public key", e);
        }
    }
}
