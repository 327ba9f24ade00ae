// Stand-in for the com.mindbright SSH2 library, which no registry serves: the JDK's SecureRandom, seeded by its caller.
package com.mindbright.jca.security;

public class SecureRandom extends java.security.SecureRandom
{
    public SecureRandom(byte[] seed)
    {
        super(seed);
    }
}
