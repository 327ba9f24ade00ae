/*
 * Drives SSH2Client end to end against the local SSH server and the echo servers started by the
 * inherited helpers, through both its command line and its API. Each test starts the server and
 * then either fills SSH2Client's static credentials or queues the operator's answers. It connects,
 * then proves a tunnel by sending text to the local port and getting back the echo server's port
 * followed by that text. The operator object records the messages shown and hands out queued
 * button presses and login answers. So a test queues its answers before the call that asks for
 * them, and checks the recorded messages afterwards.
 */
package com.valtarex.ssh2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.lib.gui.dialogs.JDialogElapsedTime;
import com.valtarex.lib.util.CachedCredentials;
import com.valtarex.lib.util.Credentials;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;

import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.mindbright.ssh2.SSH2KeyPairFile;

/**
 * Each test fails after 120 seconds (JUnit's default unit), so a poll or a held login that never
 * ends cannot stall the run.
 */
@Timeout(120)
class TunnelTest extends TestSupport
{
    /**
     * Each call builds a fresh client to the loopback address for the given remote port; tests
     * that need several connections call this again rather than reuse a client.
     */
    SSH2Client newClient(int remotePort) throws Exception
    {
        return new SSH2Client(null, null, "127.0.0.1", remotePort, new JDialogElapsedTime(null, "t", "m"));
    }

    /**
     * Fills the static fields that SSH2Client reads instead of asking for a login, and caches the
     * key file and passphrase under the attribute names it looks up. An empty key file, as in the
     * password tests, leaves login to the password. Being static, these stay set after the test
     * that set them.
     */
    void provide(String user, String pass, String keyFile, String phrase)
    {
        SSH2Client.credentialsProvided = true;
        SSH2Client.username = user;
        SSH2Client.password = pass;
        Credentials keys = new Credentials();
        keys.setAttribute("Ssh2PrivateKey", keyFile);
        keys.setAttribute("Ssh2PassPhrase", phrase);
        CachedCredentials.setCredentials(keys);
    }

    @Test
    void commandLineForwardsConsecutivePorts() throws Exception
    {
        startServer();
        // Two echo servers on consecutive ports, the first of which is returned, so the two
        // tunnels can be checked against remote and remote + 1.
        int remote = startEchoServers(2);
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main reports the local port on standard output, so that output is captured with
        // auto-flush and put back in finally even if main throws.
        System.setOut(new PrintStream(printed, true));
        try
        {
            SSH2Client.main(new String[] { "address=127.0.0.1", "ssh2port=" + server.getPort(), "username=joe",
                    "password=shmow", "remoteport=" + remote, "localportrange=50100-50110", "tunnels=2" });
        }
        finally
        {
            System.setOut(stdout);
        }
        // trim drops the final line break, so the last element is the last line printed, which
        // holds the first local port. The range check below keeps it under 50110, so with local at
        // most 50109 the second tunnel at local + 1 still fits at 50110 at most.
        String[] lines = printed.toString().trim().split("\n");
        int local = Integer.parseInt(lines[lines.length - 1].trim());
        assertTrue(local >= 50100 && local < 50110);
        // The echo reply carries the remote port, which shows that the first local port reaches
        // remote and the next one reaches remote + 1.
        assertEquals(remote + ":a", roundTrip("127.0.0.1", local, "a"));
        assertEquals((remote + 1) + ":b", roundTrip("127.0.0.1", local + 1, "b"));

        // A second JVM on the same class path runs main with no username, so its exit status and
        // its output stay apart from this process and its captured stdout. Waiting before reading
        // the output works only while the message fits in the pipe buffer.
        Process noUser = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "com.valtarex.ssh2.SSH2Client", "address=127.0.0.1", "remoteport=7").start();
        assertEquals(0, noUser.waitFor());
        // The expected text joins lines with \n, so it matches only where the program writes that
        // line ending.
        assertTrue(new String(noUser.getInputStream().readAllBytes()).contains("Did not see Username on command line\nSyntax Error:\nSSH2Client address="));
    }

    @Test
    void apiOpensCountsClosesAndStops() throws Exception
    {
        startServer();
        int remote = startEchoServers(2);
        provide("joe", "shmow", "", "");
        SSH2Client client = newClient(remote);
        // The returned port is the local end of the first tunnel, checked to lie at or above
        // 49152, and that tunnel already counts as one open tunnel.
        int local = client.startSSH2Client(true);
        assertTrue(local >= 49152);
        assertEquals("127.0.0.1", client.getLocalHost());
        assertEquals(1, client.getOpenTunnels());

        // A second tunnel on the same connection, to remote + 1, gets its own local port, which
        // the echoed text confirms.
        int extra = client.openTunnel(remote + 1);
        assertEquals(2, client.getOpenTunnels());
        assertEquals((remote + 1) + ":x", roundTrip(client.getLocalHost(), extra, "x"));
        client.closeTunnel(extra);
        assertEquals(1, client.getOpenTunnels());
        // The listener may close after closeTunnel returns, so the test polls until a connect is
        // refused instead of checking once.
        waitFor(() -> refused(extra));

        // Stopping must both drop the SSH transport, read through the package-private starter
        // field, and close the first tunnel, which is still open.
        client.stopSSH2Client();
        waitFor(() -> !client.starter.transport.isConnected());
        waitFor(() -> refused(local));
    }

    /**
     * Tries one connect to the loopback port and returns true only on ConnectException, meaning
     * nothing listens. A successful connect is closed again by try-with-resources. Any other
     * failure counts as not refused, so waitFor keeps trying.
     */
    static boolean refused(int port)
    {
        try (Socket s = new Socket("127.0.0.1", port))
        {
            return false;
        }
        catch (ConnectException e)
        {
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Test
    void cancelOnStatusDialogReturnsZero() throws Exception
    {
        startServer();
        provide("joe", "shmow", "", "");
        // holdLogin keeps the server from answering the password, which leaves startSSH2Client
        // waiting behind the status dialog until Cancel is clicked.
        holdLogin = true;
        JDialogElapsedTime dialog = new JDialogElapsedTime(null, "t", "m");
        SSH2Client client = new SSH2Client(null, null, "127.0.0.1", 23, dialog);
        // startSSH2Client blocks, so it runs on another thread. A Supplier cannot throw checked
        // exceptions, so they are wrapped and would surface from result.get.
        CompletableFuture<Integer> result = CompletableFuture.supplyAsync(() -> {
            try
            {
                return client.startSSH2Client(true);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        // The test waits for the first password attempt to reach the server, so that Cancel is
        // clicked while the login is in progress and not before it starts.
        waitFor(() -> passwordTries.get() > 0);
        click(find(dialog.getContentPane(), JButton.class, "Cancel"));
        // A cancelled start returns 0. After that, the held login is released and the client must
        // report the dropped connection.
        assertEquals(0, (int) result.get());
        holdLogin = false;
        waitFor(() -> operator.messages.contains("The connection to 127.0.0.1 was dropped."));
    }

    @Test
    void passwordLoginRetriesOnTheSameConnection() throws Exception
    {
        startServer();
        int remote = startEchoServers(1);
        // The operator's login dialog is answered from this queue: first a wrong password, then
        // the right one.
        operator.logins.add(new String[] { "joe", "wrong" });
        operator.logins.add(new String[] { "joe", "shmow" });
        int local = newClient(remote).startSSH2Client(true);
        assertEquals(remote + ":p", roundTrip("127.0.0.1", local, "p"));
        // Two password tries on one session prove the retry stays on the same SSH connection; the
        // successful login also leaves the user name cached.
        assertEquals(2, passwordTries.get());
        assertEquals(1, sessions.get());
        assertTrue(operator.messages.contains("Login failed. Please try again."));
        assertEquals("joe", CachedCredentials.getUsername());

        // An empty answer to the login dialog gives no login, so startSSH2Client returns 0 instead
        // of a port.
        operator.logins.add(new String[0]);
        assertEquals(0, newClient(remote).startSSH2Client(false));
    }

    @Test
    void keyFileLoginAndMissingKeyFile() throws Exception
    {
        startServer();
        int remote = startEchoServers(1);
        KeyPair keys = rsaKeyPair();
        // The server is given this public key to accept, before any client connects.
        acceptedKey = keys.getPublic();
        Path keyFile = home.resolve("id");
        // The JDK pair is wrapped for SSH2KeyPairFile and stored encrypted under the passphrase
        // phrase, which provide then hands to the client.
        new SSH2KeyPairFile(new com.mindbright.jca.security.KeyPair(keys), "", "")
                .store(keyFile.toString(), new java.security.SecureRandom(), "phrase");
        provide("joe", "", keyFile.toString(), "phrase");
        int local = newClient(remote).startSSH2Client(true);
        assertEquals(remote + ":k", roundTrip("127.0.0.1", local, "k"));
        // No password try shows that the key alone logged in.
        assertEquals(0, passwordTries.get());

        // A key file that does not exist must lead to the key-file warning and exactly one login
        // dialog, which the queue answers with the password.
        provide("joe", "", home.resolve("missing").toString(), "phrase");
        operator.logins.add(new String[] { "joe", "shmow" });
        local = newClient(remote).startSSH2Client(true);
        assertEquals(remote + ":m", roundTrip("127.0.0.1", local, "m"));
        assertTrue(operator.messages.contains(
                "Unable to log in with the key file. Please check the key file and passphrase."));
        assertEquals(1, operator.loginDialogs.get());
    }

    @Test
    void hostKeysAreAskedForStoredCheckedAndRefused() throws Exception
    {
        // The hostkeys folder is deleted before its parent because Files.delete refuses a folder
        // that is not empty; the client then finds no home folder at all.
        Files.delete(home.resolve("Valtarex_AVWorks/hostkeys"));
        Files.delete(home.resolve("Valtarex_AVWorks"));
        startServer();
        int remote = startEchoServers(1);
        provide("joe", "shmow", "", "");
        // Three answers, in the order they are asked: do not create the folder, acknowledge that
        // no key will be stored, and refuse to connect without a host key check, so the start
        // returns 0.
        operator.buttons.add("No");
        operator.buttons.add("OK");
        operator.buttons.add("No");
        assertEquals(0, newClient(remote).startSSH2Client(true));
        assertEquals(List.of("The folder " + home + "/Valtarex_AVWorks/ does not exist. Do you want to create it?",
                "Without a home folder no host key is stored.",
                "There is no host key folder, so the host key cannot be checked. Do you want to connect anyway?"),
                operator.messages);

        operator.messages.clear();
        // The folder question comes again, this time with no queued answer, and the run ends
        // connected. The server's key is then stored in key_127.0.0.1.pub in OpenSSH's one-line
        // form.
        assertTrue(newClient(remote).startSSH2Client(true) > 0);
        assertEquals(3, operator.messages.size());
        assertTrue(operator.messages.get(0).startsWith("The folder " + home + "/Valtarex_AVWorks/ does not exist"));
        assertTrue(operator.messages.get(1).startsWith("The host key folder"));
        assertTrue(operator.messages.get(2).startsWith("This host is not known yet"));
        Path stored = home.resolve("Valtarex_AVWorks/hostkeys/key_127.0.0.1.pub");
        String known = Files.readString(stored);
        assertTrue(known.startsWith("ssh-rsa "));

        operator.messages.clear();
        // With the stored key matching the server's, a third connection shows no message at all.
        assertTrue(newClient(remote).startSSH2Client(true) > 0);
        assertEquals(List.of(), operator.messages);

        // A fresh RSA key on the server makes the stored key stale. The warning is acknowledged
        // and connecting is refused, so the result is 0, and the stored file keeps the old key.
        server.setKeyPairProvider(KeyPairProvider.wrap(rsaKeyPair()));
        operator.buttons.add("OK");
        operator.buttons.add("No");
        assertEquals(0, newClient(remote).startSSH2Client(true));
        assertEquals(2, operator.messages.size());
        assertTrue(operator.messages.get(0).startsWith("WARNING: the host key of this server has changed"));
        assertEquals(known, Files.readString(stored));
    }
}
