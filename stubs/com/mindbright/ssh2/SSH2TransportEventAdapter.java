// Stand-in for the com.mindbright SSH2 library, which no registry serves: the transport's events; the host key of the key exchange is handed to kexAuthenticateHost.
package com.mindbright.ssh2;

public class SSH2TransportEventAdapter
{
    /** Returns false to refuse the host. */
    public boolean kexAuthenticateHost(SSH2Transport transport, SSH2Signature signature)
    {
        return true;
    }
}
