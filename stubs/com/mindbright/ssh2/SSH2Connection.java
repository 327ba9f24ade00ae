// Stand-in for the com.mindbright SSH2 library, which no registry serves: the connection layer: session channels and local port forwards.
package com.mindbright.ssh2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder;
import net.schmizz.sshj.connection.channel.direct.Parameters;

public class SSH2Connection
{
    private final SSH2Transport transport;
    private final Map<String, LocalPortForwarder> forwards = new HashMap<String, LocalPortForwarder>();

    public SSH2Connection(SSH2UserAuth userAuth, SSH2Transport transport)
    {
        this.transport = transport;
    }

    /** A new session channel; one that could not be opened reports an openStatus other than 1. */
    public SSH2SessionChannel newSession()
    {
        try
        {
            return new SSH2SessionChannel(transport.ssh.startSession());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return new SSH2SessionChannel(null);
        }
    }

    /** Listens on localAddr:localPort and forwards each connection through the server to host:port. */
    public void newLocalForward(String localAddr, int localPort, String host, int port) throws IOException
    {
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName(localAddr), localPort));
        final LocalPortForwarder forwarder = transport.ssh.newLocalPortForwarder(
                new Parameters(localAddr, localPort, host, port), listener);
        synchronized (forwards)
        {
            forwards.put(localAddr + ":" + localPort, forwarder);
        }
        Thread thread = new Thread("SSH2 forward " + localAddr + ":" + localPort)
        {
            public void run()
            {
                try
                {
                    forwarder.listen(this);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    public void deleteLocalForward(String localAddr, int localPort)
    {
        LocalPortForwarder forwarder;
        synchronized (forwards)
        {
            forwarder = forwards.remove(localAddr + ":" + localPort);
        }
        try
        {
            if (forwarder != null)
                forwarder.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
