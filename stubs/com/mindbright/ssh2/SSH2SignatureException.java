// Stand-in for the com.mindbright SSH2 library, which no registry serves: a key or signature failure.
package com.mindbright.ssh2;

public class SSH2SignatureException extends SSH2Exception
{
    public SSH2SignatureException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
