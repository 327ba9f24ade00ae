// Stand-in for the com.mindbright SSH2 library, which no registry serves: the transport layer, run by sshj over a socket the caller opened.
package com.mindbright.ssh2;

import com.mindbright.util.SecureRandomAndPad;

import java.io.IOException;
import java.net.Socket;
import java.security.PublicKey;
import java.util.Collections;
import java.util.List;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.DisconnectReason;
import net.schmizz.sshj.common.KeyType;
import net.schmizz.sshj.transport.random.Random;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;

public class SSH2Transport
{
    final SSHClient ssh;
    private final Socket socket;
    private SSH2TransportEventAdapter eventHandler = new SSH2TransportEventAdapter();

    public SSH2Transport(Socket socket, SSH2Preferences prefs, final SecureRandomAndPad random)
    {
        this.socket = socket;
        prefs.config.setRandomFactory(() -> new Random()
        {
            public void fill(byte[] bytes)
            {
                random.nextBytes(bytes);
            }

            public void fill(byte[] bytes, int start, int len)
            {
                byte[] part = new byte[len];
                random.nextBytes(part);
                System.arraycopy(part, 0, bytes, start, len);
            }
        });
        ssh = new SSHClient(prefs.config);
    }

    public void setEventHandler(SSH2TransportEventAdapter eventHandler)
    {
        this.eventHandler = eventHandler;
    }

    /** Runs the key exchange; the server's host key goes to the event handler, which may refuse it. */
    public void boot() throws IOException
    {
        ssh.addHostKeyVerifier(new HostKeyVerifier()
        {
            public boolean verify(String hostname, int port, PublicKey key)
            {
                SSH2Signature signature = SSH2Signature.getInstance(KeyType.fromKey(key).toString());
                signature.setPublicKey(key);
                return eventHandler.kexAuthenticateHost(SSH2Transport.this, signature);
            }

            public List<String> findExistingAlgorithms(String hostname, int port)
            {
                return Collections.emptyList();
            }
        });
        ssh.connectVia(socket.getInputStream(), socket.getOutputStream());
    }

    /** boot returns once the key exchange is over, so there is nothing left to wait for. */
    public void waitForKEXComplete()
    {
    }

    public boolean isConnected()
    {
        return ssh.isConnected();
    }

    /** sshj's client keeps its connection layer and forwards itself, so there is nothing to keep here. */
    public void setConnection(SSH2Connection connection)
    {
    }

    /** Disconnects with the given reason; sshj closes the local forwards with it. */
    public void normalDisconnect(String reason)
    {
        try
        {
            ssh.getTransport().disconnect(DisconnectReason.BY_APPLICATION, reason);
            ssh.disconnect();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
