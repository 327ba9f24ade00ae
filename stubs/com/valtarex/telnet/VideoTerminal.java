// Stand-in for the suite's terminal emulator (com.valtarex.telnet): a plain text area that shows
// what it is written (control sequences are not interpreted) and hands on the keys typed into it.
package com.valtarex.telnet;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class VideoTerminal extends JTextArea
{
    /** layout hints of the suite's terminal, set by JFrameSSH.restoreDimensions */
    public int v, w;
    private final TelnetSessionPropertiesTerminal properties;
    private final ByteArrayOutputStream typed = new ByteArrayOutputStream();
    private boolean stopped = false;

    public VideoTerminal(TelnetSessionPropertiesTerminal properties)
    {
        super(properties.getTerminalSize().height, properties.getTerminalSize().width);
        this.properties = properties;
        setEditable(false);
        setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
        addKeyListener(new KeyAdapter()
        {
            public void keyTyped(KeyEvent ev)
            {
                char c = ev.getKeyChar();
                synchronized (typed)
                {
                    typed.write(c == '\n' ? '\r' : c);
                    typed.notifyAll();
                }
            }
        });
    }

    public TelnetSessionPropertiesTerminal getTelnetSessionPropertiesTerminal()
    {
        return properties;
    }

    /** Returns the keys typed since the last call, waiting briefly when there are none. */
    public byte[] read()
    {
        synchronized (typed)
        {
            try
            {
                if (typed.size() == 0 && !stopped)
                    typed.wait(100);
            }
            catch (InterruptedException ex)
            {
            }
            byte[] data = typed.toByteArray();
            typed.reset();
            return data;
        }
    }

    public void write(byte[] data)
    {
        final String text = new String(data, StandardCharsets.UTF_8).replace("\r", "");
        SwingUtilities.invokeLater(() -> {
            // the tree lock first, as a layout of the frame takes it before the document's lock
            synchronized (getTreeLock())
            {
                append(text);
                setCaretPosition(getDocument().getLength());
            }
        });
    }

    public void shutdown()
    {
        synchronized (typed)
        {
            stopped = true;
            typed.notifyAll();
        }
    }

    /** The suite's terminal types the saved login at a telnet prompt; an SSH session is logged in already. */
    public void startAutoLogin()
    {
    }

    public void setDefaultLoginTimer(boolean on)
    {
    }
}
