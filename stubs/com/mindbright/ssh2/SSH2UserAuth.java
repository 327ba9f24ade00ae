// Stand-in for the com.mindbright SSH2 library, which no registry serves: the user-authentication layer.
package com.mindbright.ssh2;

import java.io.IOException;

public class SSH2UserAuth
{
    private final SSH2Transport transport;
    private final SSH2Authenticator authenticator;

    public SSH2UserAuth(SSH2Transport transport, SSH2Authenticator authenticator)
    {
        this.transport = transport;
        this.authenticator = authenticator;
    }

    /** Tries the modules in order; false when all are refused, with the transport still open. */
    public boolean authenticateUser(String service)
    {
        try
        {
            transport.ssh.auth(authenticator.username, authenticator.methods);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
