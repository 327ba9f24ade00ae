// Stand-in for the com.mindbright SSH2 library, which no registry serves: a session channel: terminal, shell and its streams.
package com.mindbright.ssh2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import net.schmizz.sshj.connection.channel.direct.PTYMode;
import net.schmizz.sshj.connection.channel.direct.Session;

public class SSH2SessionChannel
{
    private final Session session;
    private OutputStream stdIn;

    SSH2SessionChannel(Session session)
    {
        this.session = session;
    }

    /** Asks for a terminal; the channel is closed when the server refuses it. */
    public void requestPTY(String term, int rows, int cols, byte[] modes)
    {
        try
        {
            // The modes argument is never sent: this stub passes an empty mode map, unlike
            // MindTerm, which sends the given terminal modes with the request.
            session.allocatePTY(term, cols, rows, 0, 0, Collections.<PTYMode, Integer>emptyMap());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            try
            {
                session.close();
            }
            catch (IOException closeFailed)
            {
            }
        }
    }

    public boolean doShell()
    {
        try
        {
            session.startShell();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /** 1 while the channel is open */
    public int openStatus()
    {
        return session != null && session.isOpen() ? 1 : 0;
    }

    public InputStream getStdOut()
    {
        return session.getInputStream();
    }

    /** The channel's input; each write is sent to the server at once. */
    public synchronized OutputStream getStdIn()
    {
        if (stdIn == null)
        {
            stdIn = new FilterOutputStream(session.getOutputStream())
            {
                public void write(byte[] b, int off, int len) throws IOException
                {
                    out.write(b, off, len);
                    out.flush();
                }
            };
        }
        return stdIn;
    }
}
