package com.valtarex.ssh2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class AuthenticationDialogTest extends TestSupport
{
    static JDialogAuthentication showing()
    {
        for (Window w : Window.getWindows())
            if (w instanceof JDialogAuthentication && w.isShowing())
                return (JDialogAuthentication) w;
        return null;
    }

    static JFileChooser chooser()
    {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof JDialog && find((JDialog) w, JFileChooser.class, null) != null)
                return find((JDialog) w, JFileChooser.class, null);
        return null;
    }

    @Test
    void mainShowsSampleValuesAndChecksThePassphrase() throws Exception
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            Thread main = new Thread(() -> JDialogAuthentication.main(new String[0]));
            main.start();
            waitFor(() -> showing() != null);
            JDialogAuthentication dialog = showing();
            assertEquals("username", dialog.usernameField.getText());
            assertEquals("C:\\jdoe\\ssreport.txt", dialog.sshKeyField.getText());

            SwingUtilities.invokeAndWait(() -> dialog.sshKeyField.setText(""));
            click(dialog.okButton);
            waitFor(() -> operator.messages.size() == 1);
            assertTrue(operator.messages.get(0).startsWith("A passphrase was given without a key file"));
            assertTrue(dialog.isShowing());

            click(dialog.browseButton);
            waitFor(() -> chooser() != null);
            JFileChooser chooser = chooser();
            File keys = home.resolve("Valtarex_AVWorks/userkeys").toFile();
            assertEquals(keys, chooser.getCurrentDirectory());
            SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFile(new File(keys, "id"));
                chooser.approveSelection();
            });
            waitFor(() -> dialog.sshKeyField.getText().equals(keys + "/id"));
            click(dialog.okButton);
            main.join();
            assertTrue(printed.toString().contains("Ok Pressed..."));
        }
        finally
        {
            System.setOut(stdout);
        }
    }
}
