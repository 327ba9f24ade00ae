package com.valtarex.ssh2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mindbright.ssh2.SSH2KeyPairFile;
import com.valtarex.lib.gui.dialogs.JDialogElapsedTime;
import com.valtarex.lib.util.CachedCredentials;
import com.valtarex.lib.util.Credentials;
import com.mindbright.ssh2.SSH2PublicKeyFile;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(120)
class KeyPairGeneratorTest extends TestSupport
{
    JDialogKeyPairGenerator dialog = new JDialogKeyPairGenerator(null);

    @SuppressWarnings("unchecked")
    static <T> T widget(String name) throws Exception
    {
        Field field = JDialogKeyPairGenerator.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(null);
    }

    void open()
    {
        SwingUtilities.invokeLater(dialog::showDialog);
        waitFor(dialog::isShowing);
    }

    void fill(String file, String passphrase, String retype) throws Exception
    {
        JTextComponent fileName = widget("fileNameField"), first = widget("passphraseField"),
                second = widget("retypeField"), comment = widget("commentField");
        SwingUtilities.invokeAndWait(() -> {
            fileName.setText(file);
            first.setText(passphrase);
            second.setText(retype);
            comment.setText("my key");
        });
    }

    @Test
    void generatesSavesAndLogsInWithTheKey() throws Exception
    {
        open();
        Path file = home.resolve("Valtarex_AVWorks/userkeys/identity");
        assertEquals(file.toString(), ((JTextComponent) widget("fileNameField")).getText());
        fill(file.toString(), "secret", "secret");
        click(widget("generateButton"));
        JTextArea area = widget("messageArea");
        waitFor(area::isShowing);
        for (int i = 0; dialog.isShowing(); i++)
        {
            MouseEvent move = new MouseEvent(area, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, i % 50, i % 7, 0, false);
            SwingUtilities.invokeAndWait(() -> area.dispatchEvent(move));
        }
        assertEquals(1, dialog.getResults());
        assertEquals(file.toString(), dialog.getFileName());
        assertTrue(SSH2Utilities.loadPublicKey(file + ".pub").startsWith("AAAAB3NzaC1yc2E"));
        assertTrue(Files.readString(Path.of(file + ".pub")).endsWith(" my key\n"));

        SSH2KeyPairFile keys = new SSH2KeyPairFile();
        keys.load(file.toString(), "secret");
        SSH2PublicKeyFile pub = new SSH2PublicKeyFile();
        pub.load(file + ".pub");
        assertTrue(pub.sameAs(keys.getKeyPair().getPublic()));

        startServer();
        acceptedKey = keys.getKeyPair().getPublic();
        SSH2Client.credentialsProvided = true;
        SSH2Client.username = "joe";
        Credentials login = new Credentials();
        login.setAttribute("Ssh2PrivateKey", file.toString());
        login.setAttribute("Ssh2PassPhrase", "secret");
        CachedCredentials.setCredentials(login);
        int remote = startEchoServers(1);
        int local = new SSH2Client(null, null, "127.0.0.1", remote,
                new JDialogElapsedTime(null, "t", "m")).startSSH2Client(true);
        assertEquals(remote + ":z", roundTrip("127.0.0.1", local, "z"));
    }

    @Test
    void cancelKeepsExistingFilesAndDeletesTheOneItOpened() throws Exception
    {
        Path file = home.resolve("key");
        Files.writeString(file, "x");
        Files.writeString(Path.of(file + ".pub"), "x");
        open();
        fill(file.toString(), "", "");
        click(widget("cancelButton"));
        waitFor(() -> !dialog.isShowing());
        assertEquals(2, dialog.getResults());
        assertEquals("x", Files.readString(file));
        assertEquals("x", Files.readString(Path.of(file + ".pub")));

        open();
        fill(file.toString(), "", "");
        click(widget("generateButton"));
        waitFor(((JTextArea) widget("messageArea"))::isShowing);
        click(widget("cancelButton"));
        waitFor(() -> !dialog.isShowing());
        assertFalse(Files.exists(file));
        assertFalse(Files.exists(Path.of(file + ".pub")));
    }

    @Test
    void badInputKeepsTheSettingsPage() throws Exception
    {
        Path file = home.resolve("key");
        open();
        JButton generate = widget("generateButton");
        fill(file.toString(), "one", "two");
        click(generate);
        waitFor(() -> operator.messages.size() == 1);
        fill("", "one", "one");
        click(generate);
        waitFor(() -> operator.messages.size() == 2);
        Files.writeString(file, "old");
        fill(file.toString(), "one", "one");
        operator.buttons.add("No");
        click(generate);
        waitFor(() -> operator.messages.size() == 3);
        assertEquals(List.of("The passphrases differ. Please give the same passphrase twice.",
                "The file name is empty. Please enter the name of the identity file.",
                "The file already exists. Do you want to overwrite it?"), operator.messages);
        waitFor(generate::isShowing);
        assertEquals("old", Files.readString(file));

        Path bare = Path.of("Valtarex_AVWorksbare-key");
        try
        {
            Files.writeString(bare, "old");
            fill("bare-key", "one", "one");
            operator.buttons.add("No");
            click(generate);
            waitFor(() -> operator.messages.size() == 4);
            assertEquals("The file already exists. Do you want to overwrite it?", operator.messages.get(3));
            waitFor(generate::isShowing);
            assertEquals("old", Files.readString(bare));
        }
        finally
        {
            Files.deleteIfExists(bare);
        }
    }
}
