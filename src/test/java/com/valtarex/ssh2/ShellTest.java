package com.valtarex.ssh2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtarex.lib.gui.dialogs.JDialogElapsedTime;
import com.valtarex.lib.util.CachedCredentials;
import com.valtarex.lib.util.Credentials;
import com.valtarex.telnet.VideoTerminal;

import java.awt.event.KeyEvent;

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
        Credentials login = new Credentials();
        login.setUsernamePassword("joe", "shmow");
        CachedCredentials.setCredentials(login);
        JFrameSSH frame = new JFrameSSH(new JFrame(), "127.0.0.1", server.getPort(), "CCM 4850", "dEvIcEiD",
                "uNiTtYpE", null, null, "cLiChArAcTeR", false, false, new JDialogElapsedTime(null, "t", "m"));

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
}
