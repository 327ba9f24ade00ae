// Stand-in for the com.mindbright SSH2 library, which no registry serves: key-pair generation by the JDK.
package com.mindbright.jca.security;

import java.security.NoSuchAlgorithmException;

public class KeyPairGenerator
{
    private final java.security.KeyPairGenerator generator;

    private KeyPairGenerator(java.security.KeyPairGenerator generator)
    {
        this.generator = generator;
    }

    public static KeyPairGenerator getInstance(String algorithm) throws NoSuchAlgorithmException
    {
        return new KeyPairGenerator(java.security.KeyPairGenerator.getInstance(algorithm));
    }

    public void initialize(int bits, java.security.SecureRandom random)
    {
        generator.initialize(bits, random);
    }

    public KeyPair generateKeyPair()
    {
        return new KeyPair(generator.generateKeyPair());
    }
}
