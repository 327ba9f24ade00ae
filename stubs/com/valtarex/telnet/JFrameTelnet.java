// Stand-in for the suite's telnet terminal window (com.valtarex.telnet): a frame holding a plain
// VideoTerminal and a status line, with the fields and methods JFrameSSH uses.
package com.valtarex.telnet;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.gui.dialogs.JDialogElapsedTime;
import com.valtarex.lib.util.Credentials;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class JFrameTelnet extends JFrame
{
    protected VideoTerminal e;
    /** the bookmark name, shown in the title */
    protected String X;
    /** handed to initializeVideoTerminal */
    protected String Z;
    protected boolean bc = true;
    /** cache the credentials */
    protected boolean bo;
    /** closing the window stops the session */
    protected boolean bp = true;
    /** skip registering with the window manager */
    protected boolean p = false;
    /** set while the frame closes itself */
    protected boolean m = false;
    /** the status line */
    protected JLabel cb = new JLabel(" ");
    public TelnetSessionPropertiesTerminal K = new TelnetSessionPropertiesTerminal();
    /** the credentials for auto-login */
    public Credentials bj = new Credentials();
    private final JDialogElapsedTime statusDialog;

    public JFrameTelnet(Frame parent, String hostName, int nPort, String bookmarkName, String deviceId,
            String productName, String userInterfaceClassName, String unused, String logFile,
            boolean tnSupportsForwarding, boolean cacheCredentialsFlag, JDialogElapsedTime elapsedDialog)
    {
        X = bookmarkName;
        Z = deviceId;
        bo = cacheCredentialsFlag;
        statusDialog = elapsedDialog;
        getContentPane().add(cb, BorderLayout.SOUTH);
    }

    /** The suite's branding is not there when this stand-in is, so the default name is used. */
    public String getProductName()
    {
        return "Valtarex AVWorks";
    }

    public void initializeVideoTerminal(String unused) throws ExceptionRequestFailed
    {
        e = new VideoTerminal(K);
        getContentPane().add(new JScrollPane(e), BorderLayout.CENTER);
    }

    /** The stand-in keeps no saved window size. */
    public void restoreDimensions()
    {
    }

    public void closeFrame()
    {
        m = true;
        dispose();
    }

    public void enableAll(boolean enable)
    {
        for (Component c : getContentPane().getComponents())
            c.setEnabled(enable);
    }

    public void showStatusDialog(boolean show)
    {
        if (statusDialog != null)
            statusDialog.setVisible(show);
    }

    public void fireWindowClosingEvent()
    {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }
}
