package com.valtarex.ssh2;

import com.valtarex.lib.util.CachedCredentials;
import com.valtarex.lib.util.Credentials;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * What the tests share: an in-process SSH server offering the algorithms of
 * StartSSH2.buildProperties, TCP echo servers behind it, an operator who answers the dialogs, and
 * a fresh home folder.
 */
abstract class TestSupport
{
    SshServer server;
    /** user joe with password shmow, or the accepted public key; logins and sessions seen */
    volatile PublicKey acceptedKey;
    final AtomicInteger passwordTries = new AtomicInteger();
    final AtomicInteger sessions = new AtomicInteger();
    volatile boolean holdLogin = false;
    Operator operator;
    Path home;
    final List<ServerSocket> echoServers = new ArrayList<ServerSocket>();

    @BeforeEach
    void setUpSupport() throws Exception
    {
        home = Files.createTempDirectory("ssh2home");
        System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve("Valtarex_AVWorks/hostkeys"));
        CachedCredentials.setCredentials(new Credentials());
        SSH2Client.credentialsProvided = false;
        SSH2Client.localPortRange = "";
        SSH2Client.username = SSH2Client.password = SSH2Client.keyFile = SSH2Client.passPhrase = "";
        SSH2Client.tunnelCount = 1;
        operator = new Operator();
    }

    @AfterEach
    void tearDownSupport() throws Exception
    {
        operator.close();
        for (ServerSocket s : echoServers)
            s.close();
        if (server != null)
            server.stop(true);
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    /** Starts the SSH server on a free loopback port, which SSH2Client then connects to. */
    void startServer() throws Exception
    {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setKeyPairProvider(KeyPairProvider.wrap(rsaKeyPair()));
        server.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
                List.of(BuiltinDHFactories.dhg1, BuiltinDHFactories.dhgex), ServerBuilder.DH2KEX));
        server.setSignatureFactories(List.of(BuiltinSignatures.rsa));
        server.setCipherFactories(List.of(BuiltinCiphers.aes128cbc, BuiltinCiphers.blowfishcbc));
        server.setMacFactories(List.of(BuiltinMacs.hmacmd5, BuiltinMacs.hmacsha1));
        server.setPasswordAuthenticator((user, pass, session) -> {
            passwordTries.incrementAndGet();
            while (holdLogin)
                pause();
            return user.equals("joe") && pass.equals("shmow");
        });
        server.setPublickeyAuthenticator((user, key, session) -> key.equals(acceptedKey));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.setShellFactory(channel -> new EchoShell());
        server.addSessionListener(new org.apache.sshd.common.session.SessionListener()
        {
            public void sessionCreated(org.apache.sshd.common.session.Session session)
            {
                sessions.incrementAndGet();
            }
        });
        server.start();
        SSH2Client.defaultPort = server.getPort();
    }

    static KeyPair rsaKeyPair() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** Echo servers on count consecutive ports; each reply starts with its port. Returns the first. */
    int startEchoServers(int count) throws IOException
    {
        for (int first = 41000; ; first += count)
        {
            try
            {
                for (int i = 0; i < count; i++)
                    echoServers.add(new ServerSocket(first + i));
                for (ServerSocket s : echoServers)
                    new Thread(() -> echo(s)).start();
                return first;
            }
            catch (IOException taken)
            {
                for (ServerSocket s : echoServers)
                    s.close();
                echoServers.clear();
            }
        }
    }

    private static void echo(ServerSocket listener)
    {
        try
        {
            while (true)
            {
                Socket s = listener.accept();
                new Thread(() -> {
                    try (Socket c = s)
                    {
                        byte[] buf = new byte[256];
                        int n = c.getInputStream().read(buf);
                        if (n > 0)
                            c.getOutputStream().write((listener.getLocalPort() + ":" + new String(buf, 0, n)).getBytes());
                    }
                    catch (IOException e)
                    {
                    }
                }).start();
            }
        }
        catch (IOException closed)
        {
        }
    }

    /** Sends text through a local port and returns the reply. */
    static String roundTrip(String host, int port, String text) throws IOException
    {
        try (Socket s = new Socket(host, port))
        {
            s.getOutputStream().write(text.getBytes());
            byte[] buf = new byte[256];
            int n = s.getInputStream().read(buf);
            return new String(buf, 0, n);
        }
    }

    static void pause()
    {
        try
        {
            Thread.sleep(50);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            pause();
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container root, Class<T> type, String text)
    {
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
                return (T) c;
            if (c instanceof Container)
            {
                T found = find((Container) c, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static void click(AbstractButton button)
    {
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Answers the dialogs that appear: option panes with the next scripted button (Yes or OK when
     * none is scripted), login dialogs with the next scripted login (user, password, key file,
     * passphrase; null presses Cancel). The texts of the option panes are kept in order.
     */
    static class Operator implements AutoCloseable
    {
        final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
        final ConcurrentLinkedDeque<String> buttons = new ConcurrentLinkedDeque<String>();
        final ConcurrentLinkedDeque<String[]> logins = new ConcurrentLinkedDeque<String[]>();
        final AtomicInteger loginDialogs = new AtomicInteger();
        private final Set<Object> handled = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        // A pane is answered on the pass after the one that first saw it, once its shown event has reset its value
        private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        private volatile boolean running = true;
        private final Thread thread = new Thread(this::run, "Operator");

        Operator()
        {
            thread.setDaemon(true);
            thread.start();
        }

        private void run()
        {
            while (running)
            {
                handled.removeIf(o -> o instanceof Window && !((Window) o).isShowing());
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w instanceof JDialog)
                        answer((JDialog) w);
                pause();
            }
        }

        private void answer(JDialog dialog)
        {
            if (dialog instanceof JDialogAuthentication)
            {
                if (logins.isEmpty() || !handled.add(dialog))
                    return;
                loginDialogs.incrementAndGet();
                String[] login = logins.poll();
                JDialogAuthentication d = (JDialogAuthentication) dialog;
                if (login == null || login.length == 0)
                {
                    click(d.cancelButton);
                    return;
                }
                SwingUtilities.invokeLater(() -> {
                    d.usernameField.setText(login[0]);
                    d.passwordField.setText(login[1]);
                    d.sshKeyField.setText(login.length > 2 ? login[2] : "");
                    d.passPhraseField.setText(login.length > 3 ? login[3] : "");
                    d.okButton.doClick();
                });
                return;
            }
            JOptionPane pane = find(dialog.getContentPane(), JOptionPane.class, null);
            if (pane == null || seen.add(pane) || !handled.add(pane))
                return;
            messages.add(String.valueOf(pane.getMessage()));
            String label = buttons.poll();
            AbstractButton button = label != null ? find(pane, AbstractButton.class, label) : null;
            if (button == null)
                button = find(pane, AbstractButton.class, "Yes");
            if (button == null)
                button = find(pane, AbstractButton.class, "OK");
            click(button);
        }

        public void close() throws InterruptedException
        {
            running = false;
            thread.join();
        }
    }

    /** A shell that answers each line typed (ended by CR) with "got:" and the line. */
    static class EchoShell implements Command, Runnable
    {
        InputStream in;
        OutputStream out;
        private ExitCallback exit;

        public void setInputStream(InputStream in)
        {
            this.in = in;
        }

        public void setOutputStream(OutputStream out)
        {
            this.out = out;
        }

        public void setErrorStream(OutputStream err)
        {
        }

        public void setExitCallback(ExitCallback exit)
        {
            this.exit = exit;
        }

        public void start(ChannelSession channel, Environment env)
        {
            new Thread(this).start();
        }

        public void run()
        {
            try
            {
                out.write("$ ".getBytes());
                out.flush();
                StringBuilder line = new StringBuilder();
                for (int c; (c = in.read()) >= 0; )
                {
                    if (c != '\r')
                    {
                        line.append((char) c);
                        continue;
                    }
                    out.write(("got:" + line + "\r\n$ ").getBytes());
                    out.flush();
                    if (line.toString().equals("exit"))
                        break;
                    line.setLength(0);
                }
            }
            catch (IOException e)
            {
            }
            exit.onExit(0);
        }

        public void destroy(ChannelSession channel)
        {
        }
    }
}
