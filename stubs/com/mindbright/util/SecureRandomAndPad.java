// Stand-in for the com.mindbright SSH2 library, which no registry serves: the generator of keys and packet padding.
package com.mindbright.util;

import java.security.SecureRandom;

public class SecureRandomAndPad extends SecureRandom
{
    private final SecureRandom random;

    public SecureRandomAndPad(SecureRandom random)
    {
        this.random = random;
    }

    public void setSeed(byte[] seed)
    {
        random.setSeed(seed);
    }

    public void nextBytes(byte[] bytes)
    {
        random.nextBytes(bytes);
    }

    /** sshj pads its packets from this same generator (see SSH2Transport), so the pad seed goes into it. */
    public void setPadSeed(byte[] seed)
    {
        random.setSeed(seed);
    }
}
