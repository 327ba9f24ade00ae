package com.valtarex.ssh2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtarex.lib.gui.dialogs.JDialogElapsedTime;
import com.valtarex.lib.util.CachedCredentials;
import com.valtarex.lib.util.Credentials;
import com.valtarex.telnet.TelnetSessionPropertiesTerminal;
import com.valtarex.telnet.VideoTerminal;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class ShellTest extends TestSupport
{
    @Test
    void typedTextReachesTheShellAndADropClosesTheWindow() throws Exception
    {
        startServer();
        JFrameSSH frame = newFrame();

        assertEquals(1, frame.startSSH2Shell(true));
        assertEquals("CCM 4850 - Valtarex AVWorks", frame.getTitle());
        VideoTerminal terminal = find(frame.getContentPane(), VideoTerminal.class, null);
        JLabel status = find(frame.getContentPane(), JLabel.class, null);
        waitFor(() -> terminal.getText().startsWith("$ ") && status.getText().equals("Connected"));

        for (char c : "echo hello\n".toCharArray())
            SwingUtilities.invokeLater(() -> terminal.dispatchEvent(
                    new KeyEvent(terminal, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c)));
        waitFor(() -> terminal.getText().contains("got:echo hello\n"));

        for (char c : "exit\n".toCharArray())
            SwingUtilities.invokeLater(() -> terminal.dispatchEvent(
                    new KeyEvent(terminal, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c)));
        waitFor(() -> operator.messages.contains("Valtarex AVWorks: the connection to the server was dropped."));
        assertEquals("Connection dropped", status.getText());
        waitFor(() -> !frame.client.starter.transport.isConnected() && !frame.isDisplayable());
    }

    @Test
    void windowSizeIsNegotiatedAndADropStopsTheSessionOfAClosingFrame() throws Exception
    {
        startServer();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        server.setShellFactory(channel -> new EchoShell()
        {
            public void run()
            {
                try
                {
                    out.write(new byte[] { (byte) 255, (byte) 253, 31 });
                    out.flush();
                    for (int c; (c = in.read()) >= 0; )
                        received.write(c);
                }
                catch (IOException e)
                {
                }
            }
        });
        JFrameSSH frame = newFrame();
        Dimension[] size = { new Dimension(80, 24) };
        frame.K = new TelnetSessionPropertiesTerminal()
        {
            public Dimension getTerminalSize()
            {
                return size[0];
            }
        };
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        assertEquals(1, frame.startSSH2Shell(true));

        waitFor(() -> received.size() == 12);
        size[0] = new Dimension(100, 30);
        waitFor(() -> received.size() == 21);
        assertArrayEquals(new byte[] { (byte) 255, (byte) 251, 31, (byte) 255, (byte) 250, 31, 0, 80, 0, 24,
                (byte) 255, (byte) 240, (byte) 255, (byte) 250, 31, 0, 100, 0, 30, (byte) 255, (byte) 240 },
                received.toByteArray());

        Thread session = started(before, "SSH2 Thread"), monitor = started(before, "SSH2 Thread Monitor TX/RX");
        frame.closeFrame();
        // the event thread is busy until the monitor has handled the drop
        SwingUtilities.invokeLater(() -> waitFor(() -> !monitor.isAlive()));
        server.getActiveSessions().forEach(s -> s.close(true));
        waitFor(() -> !session.isAlive());
    }

    /** A shell window on the test server that logs in as joe/shmow, as JFrameSSH.main does. */
    JFrameSSH newFrame() throws Exception
    {
        Credentials login = new Credentials();
        login.setUsernamePassword("joe", "shmow");
        CachedCredentials.setCredentials(login);
        return new JFrameSSH(new JFrame(), "127.0.0.1", server.getPort(), "CCM 4850", "dEvIcEiD",
                "uNiTtYpE", null, null, "cLiChArAcTeR", false, false, new JDialogElapsedTime(null, "t", "m"));
    }

    static Thread started(Set<Thread> before, String name)
    {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals(name) && !before.contains(t)).findFirst().get();
    }
}
