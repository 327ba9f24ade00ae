// Stand-in for the com.mindbright SSH2 library, which no registry serves: an SSH2 failure.
package com.mindbright.ssh2;

public class SSH2Exception extends Exception
{
    public SSH2Exception(String message, Throwable cause)
    {
        super(message, cause);
    }
}
