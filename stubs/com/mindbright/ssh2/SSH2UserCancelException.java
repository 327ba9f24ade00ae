// Stand-in for the com.mindbright SSH2 library, which no registry serves: the operator cancelled a prompt.
package com.mindbright.ssh2;

public class SSH2UserCancelException extends SSH2Exception
{
    public SSH2UserCancelException(String message)
    {
        super(message, null);
    }
}
