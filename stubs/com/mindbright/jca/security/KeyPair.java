// Stand-in for the com.mindbright SSH2 library, which no registry serves: a key pair, handed on to the JDK's keys.
package com.mindbright.jca.security;

import java.security.PrivateKey;
import java.security.PublicKey;

public class KeyPair
{
    private final java.security.KeyPair keyPair;

    public KeyPair(java.security.KeyPair keyPair)
    {
        this.keyPair = keyPair;
    }

    public PublicKey getPublic()
    {
        return keyPair.getPublic();
    }

    public PrivateKey getPrivate()
    {
        return keyPair.getPrivate();
    }
}
