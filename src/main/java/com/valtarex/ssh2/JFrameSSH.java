/*
 * Opens an SSH2 shell in a frame that reuses the Telnet frame's window, terminal and viewer
 * support. The constructor loads a viewer by reflection, falling back to TelnetOptionsSA, and then
 * builds an SSH2Client. startSSH2Shell must be called next: it prepares the terminal, title and
 * icon, asks the client for a shell and, only when the client returns 1, starts a ThreadSSH on the
 * session channel and shows and registers the window. A connection monitor polls that thread and
 * tears the session down when the connection is lost, while stopSSH2Shell closes the connection
 * and stops both threads on a helper thread. The static threadLock guards sshThread across the
 * starting, monitoring and stopping threads.
 */
package com.valtarex.ssh2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionConstructorFailed;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.gui.dialogs.JDialogElapsedTime;
import com.valtarex.lib.gui.dialogs.Message;
import com.valtarex.lib.interfaces.InterfaceViewer3;
import com.valtarex.lib.util.CachedCredentials;
import com.valtarex.lib.util.Credentials;
import com.valtarex.lib.util.ResourceManager;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.telnet.JFrameTelnet;
import com.valtarex.telnet.TelnetOptionsSA;
import com.mindbright.ssh2.SSH2SessionChannel;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class JFrameSSH extends JFrameTelnet
{
    /**
     * Static and shared by all frames; it supplies the status-bar texts and the dropped-connection
     * message.
     */
    static ResourceManager resourceManager = ResourceManager.getManager("com.valtarex.ssh2.Res"); // @jve:decl-index=0:
    final String className = "JFrameSSH";

    String host;
    /**
     * The default of 22 is always replaced by the constructor's nPort.
     */
    int port = 22;
    Frame parentFrame;
    JDialogElapsedTime elapsedTimeDialog;
    /**
     * Built last in the constructor and used by startSSH2Shell, stopSSH2Shell (through its
     * starter) and the start thread, which closes its status dialog.
     */
    SSH2Client client;

    /**
     * Set only when startSSH2ClientShell returns 1; while it is null, startSSHThread creates no
     * ThreadSSH.
     */
    SSH2SessionChannel sshChannel;

    /**
     * Read and written under threadLock by the start thread, the connection monitor and the stop
     * thread.
     */
    private ThreadSSH sshThread = null;

    private ThreadConnectionMonitor connectionMonitor = null;
    InterfaceViewer3 viewer = null;
    /**
     * Static, so each new frame overwrites the name seen by every instance.
     */
    static String viewerClassName;

    /**
     * Static, so thread setup and teardown are serialized across all JFrameSSH instances, not just
     * within one frame.
     */
    static final Object threadLock = new Object(); // @jve:decl-index=0:

    /**
     * Set only after a successful first registration, so registerWithWindowManager registers each
     * frame at most once.
     */
    boolean windowRegistered = false;

    public static int instanceCount;
    
    public JFrameSSH(Frame parent, String hostName, int nPort, String bookmarkName, String deviceId,
            String productName, String userInterfaceClassName, String unused, String logFile,
            boolean tnSupportsForwarding, boolean cacheCredentialsFlag, JDialogElapsedTime elapsedDialog)
            throws ExceptionConstructorFailed
    {
        // null is passed to the superclass in place of the caller's unused argument.
        super(parent, hostName, nPort, bookmarkName, deviceId, productName, userInterfaceClassName, null,
                logFile, tnSupportsForwarding, cacheCredentialsFlag, elapsedDialog);

        Trace.logInfo(className, "JFrameSSH Constructor called");

        parentFrame = parent;
        host = hostName;
        port = nPort;
        elapsedTimeDialog = elapsedDialog;
        viewerClassName = userInterfaceClassName;
        // Closing the window stops the SSH session only when the inherited flag bp is set; opening
        // or activating the window moves focus to e.
        this.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent we)
            {
                // Handles only events whose source is this frame.
                if (we.getSource() == JFrameSSH.this)
                {
                    if (bp)
                        stopSSH2Shell();
                }
            }

            public void windowOpened(WindowEvent we)
            {
                if (we.getSource() == JFrameSSH.this)
                {
                    // Give focus to the text display area
                    e.requestFocusInWindow();
                }
            }

            public void windowActivated(WindowEvent we)
            {
                if (we.getSource() == JFrameSSH.this)
                {
                    e.requestFocusInWindow();
                }
            }
        });

        try
        {// 1st try to load the viewer class named by the caller
            // Class.forName throws on a null name, so a null userInterfaceClassName, as main
            // passes, also ends in the catch block and the standalone viewer.
            Class c = Class.forName(viewerClassName);
            // compareTo returning 0 means the names are equal.
            if (c.getName().compareTo("com.valtarex.telnet.TelnetOptionsSA") == 0)
                // the standalone viewer is built below with host and port,
                // so throw an exception to get there
                throw new Exception();
            // A class without a usable no-argument constructor, or one that is not an
            // InterfaceViewer3, also throws here and falls through to the standalone viewer.
            viewer = (InterfaceViewer3) c.newInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Trace.logInfo(className, "Unable to load InterfaceViewer specified");
            Trace.logInfo(className, "Constructor() is loading standalone interface viewer");
            try
            {
                viewer = new TelnetOptionsSA(host, port);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Trace.logError("JFrameTelnet", "Contructor is unable to load the Interface Viewer", ex);
                // The constructor fails only when both the named viewer and the standalone viewer
                // fail; in that case no SSH2Client is created.
                throw new ExceptionConstructorFailed(ex.getMessage());
            }
        }

        Trace.logInfo(className, "SSH2Client Constructor called");
        
        client = new SSH2Client(parentFrame, this, host, port, elapsedTimeDialog);
    }

    /**
     * Returns -1 if terminal setup fails, startSSH2ClientShell throws IOException, or no session
     * channel exists; otherwise it returns the client's value. Only the value 1 leads to the shell
     * request, the SSH thread and the visible window, so a client result of 0 returns 0 with the
     * window still hidden.
     */
    public int startSSH2Shell(boolean bTerminal)
    {
        int err = 0;
        Trace.logInfo(className, "JFrameSSH startSSH2Shell() called");

        try
        {
            initializeVideoTerminal(Z);
        }
        catch (ExceptionRequestFailed ex)
        {
            ex.printStackTrace();
            return -1;
        }

        // The title uses X when it is set and the host otherwise: host "h" with product "P" gives
        // "h - P".
        if (X == null)
            this.setTitle(host + " - " + getProductName());
        else
            this.setTitle(X + " - " + getProductName());

        // The default icon is loaded first so that it serves both as the getImage argument and as
        // the fallback.
        ImageIcon icoApp = new ImageIcon(JFrameTelnet.class.getResource("images/telnet16.gif"));
        Trace.logInfo(className, "Got the telnet16.gif");
        try
        {
            try
            {
                // The branding class is looked up by reflection, so if it is absent at runtime the
                // default icon is kept and the shell still starts. getImage is invoked with a null
                // target, so it must be static.
                Class cls = Class.forName("com.valtarex.avworks.services.AVWorksBranding");
                Class[] methodParamType =
                { String.class, ImageIcon.class };
                Method method = cls.getMethod("getImage", methodParamType);
                Object[] methodParam;
                // bc selects which branding key is requested.
                if (bc)
                {
                    methodParam = new Object[]
                    { new String("telnetApplicationIcon"), icoApp };
                }
                else
                {
                    methodParam = new Object[]
                    { new String("scvApplicationIcon"), icoApp };
                }
                icoApp = (ImageIcon) method.invoke(null, methodParam);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // Resets to the default icon whenever the lookup or the call fails.
                icoApp = new ImageIcon(JFrameTelnet.class.getResource("images/telnet16.gif"));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Trace.logError(className, "startSSH2Shell() - Could not find Branding class. Using default image",
                    ex);
        }
        this.setIconImage(icoApp.getImage());
        Trace.logInfo(className, "Issued setIconImage()");
        try
        {
            // An IOException returns -1 before the frame is packed or shown.
            err = client.startSSH2ClientShell(bTerminal);
            Trace.logInfo(className, "startSSH2ClientShell returned a value of " + err);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return -1;
        }
        Trace.logInfo(className, "Issued startSSH2ClientShell");

        if (err == 1)
        {
            sshChannel = client.getSshChannel();
            if (sshChannel == null)
            {
                Trace.logInfo(className, "SSH2 Session Channel was never created");
                return -1;
            }
            Trace.logInfo(className, "m_ssh2SessionChannel is not null");
            // When doShell returns false no SSH thread is started, but the frame is still packed,
            // shown and registered.
            if (sshChannel.doShell())
            {
                startSSHThread(host, port);
            }
            Trace.logInfo(className, "StartSSH2Shell packing and setvisible");
            this.pack();
            this.setVisible(true);
            this.toFront();
            // Runs after setTitle, because registration passes the current title to the viewer.
            registerWithWindowManager();
        }
        Trace.logInfo(className, "startSSH2Shell returning a value of " + err);
        return err;
    }

    void setCacheCredentialsFlag(boolean bFlag)
    {
        bo = bFlag;
    }

    public void closeFrame()
    {
        super.closeFrame();
    } // closeFrame

    /**
     * The SSH2 connection is closed and the frame is closed on the calling thread. The waits for
     * the threads run on a separate named thread, so a caller such as the windowClosing handler is
     * not blocked for up to two 8000 ms waits.
     */
    public void stopSSH2Shell()
    {   
        client.starter.closeSSH2Connection("Parent Task is Closing SSH2 Session");
        
        closeFrame();
        new Thread(new Runnable()
        {
            public void run()
            {
                if (isVisible())
                    setVisible(false);
                e.shutdown();
                Trace.logInfo("JFrameSSH.closeFrame", "Waiting for Telnet Thread...");
                // Holding threadLock here keeps the monitor's performTask and the start thread's
                // blocks out while the SSH thread is stopped and cleared.
                synchronized (JFrameSSH.threadLock)
                {
                    Trace.logInfo("JFrameTelnet.closeFrame", "Is there a Telnet Thread?");
                    if (sshThread != null)
                    {
                        try
                        {
                            Trace.logInfo("JFrameSSH.closeFrame", "Yes, so stop SSH Thread");
                            // 8000 is passed as the wait limit; any exception is only printed, and
                            // the field is cleared anyway.
                            sshThread.stopThreadAndWait(8000);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        sshThread = null;
                    }
                    else
                        Trace.logInfo("JFrameSSH.closeFrame", "No SSH Thread");
                }
                // The monitor is stopped only after threadLock has been released, so a monitor
                // task waiting on that lock can still finish.
                if (connectionMonitor != null)
                {
                    try
                    {
                        Trace.logInfo("JFrameTelnet.closeFrame",
                                "Waiting for SSH Connection Monitor Thread to stop...");
                        connectionMonitor.stopThreadAndWait(8000);
                        synchronized (JFrameSSH.this)
                        {
                            try
                            {
                                // Wakes any thread waiting on this frame's monitor once the
                                // connection monitor has been stopped.
                                JFrameSSH.this.notifyAll();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    connectionMonitor = null;
                }
                else
                    Trace.logInfo("JFrameSSH.closeFrame", "No Telnet Connection Monitor Thread");
            }
        }, "Stopping SSH Thread").start();
    } // stopSSHShell

    /**
     * Returns at once if the frame is already registered or p is set. It registers type 5 when bc
     * is set and type 7 otherwise. If that fails, it retries once with type 5, but
     * windowRegistered stays false, so a later call tries again.
     */
    protected void registerWithWindowManager()
    {
        if (windowRegistered == true)
            return;

        if (p == true)
            return;

        try
        {
            Trace.logInfo("JFrameSSH", "registerWindow: Entering registerWindow method.");
            if (bc)
            {
                Trace.logInfo("JFrameSSH",
                        "registerWindowManager: Saving with Window Manager as Telnet Session type.");
                viewer.registerWindow(this, getTitle(), 5);
            }
            else
            {
                Trace.logInfo("JFrameSSH",
                        "registerWindowManager: Saving with Window Manager as Serial Session type.");
                viewer.registerWindow(this, getTitle(), 7);
            }
            windowRegistered = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Trace.logError("JFrameSSH", "failed to instantiate " + ex.getMessage());
            try
            {
                viewer.registerWindow(this, getTitle(), 5);
            }
            catch (Exception ex2)
            {
                ex2.printStackTrace();
                Trace.logError("JFrameSSH.registerWithWindowManager", "failed to instantiate ", ex2);
            }
        }

    } // registerWithWindow

    // ------------------------
    public void restoreDimensions()
    {
        // Sets e.v and e.w to 1 after the superclass restore, then invalidates e and packs the
        // frame so that the frame is resized around e.
        super.restoreDimensions();

        Trace.logInfo("JFrameSSH", "Restore Dimensions method called");
        this.e.v = 1;
        this.e.w = 1;
        e.invalidate();
        this.pack();
        this.repaint();
    }

    public void initializeVideoTerminal(String unused) throws ExceptionRequestFailed
    {
        Trace.logInfo("JFrameSSH", "JFRAMESSH initializeVideoTerminal");
        // e is made visible only after the superclass has initialized the terminal.
        super.initializeVideoTerminal(unused);
        e.setVisible(true);
    } // initializeVideoTerminal

    /**
     * Runs on its own thread, with Swing changes posted through invokeLater. The order is: disable
     * the UI, create the SSH thread under threadLock, re-enable the UI, then start the monitor
     * under threadLock.
     */
    private void startSSHThread(final String host, final int port)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        Trace.logInfo("JAppletSSHTelnet.startSSHThread", "Disable User Interface");
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        cb.setText(resourceManager.getString("JFrameSSH_Connecting_"));
                        enableAll(false);
                        e.setEnabled(false);
                    }
                });

                synchronized (threadLock)
                {
                    Trace.logInfo("JAppletSSHTelnet.startTelnetThread", "Creating SSH thread...");

                    {
                        Trace.logInfo("JAppletSSHTelnet.startSSHThread",
                                "got a regular Socket, starting SSH thread...");

                        // Without a channel no ThreadSSH is created, and the later check stops the
                        // monitor from starting.
                        if (sshChannel != null)
                        {
                            sshThread = new ThreadSSH(null, e, sshChannel);
                            sshThread.setName("SSH2 Thread");
                            sshThread.start();
                        }
                        // startAutoLogin is called whether or not a ThreadSSH was created.
                        e.startAutoLogin();
                    }
                }
                Trace.logInfo("JAppletSSHTelnet.startSSHThread", "SSH thread created");

                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        Trace.logInfo("JAppletSSHTelnet.startSSHThread", "Re-enable User Interface");
                        cb.setText(resourceManager.getString("JFrameSSH_Connected"));
                        // The status dialog is closed only here, after the SSH thread has been set
                        // up.
                        client.showStatusDialog(false);
                        enableAll(true);
                        e.setEnabled(true);
                        e.requestFocusInWindow();
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                });

                // The monitor is started under threadLock, and only while the SSH thread is there:
                // once stopSSH2Shell has stopped the thread, no monitor is left behind.
                synchronized (threadLock)
                {
                    if (sshThread != null)
                    {
                        connectionMonitor = new ThreadConnectionMonitor(JFrameSSH.this);
                        connectionMonitor.setName("SSH2 Thread Monitor TX/RX");
                        connectionMonitor.start();
                    }
                }
            }
        }, "SSH Start Thread").start();
    } // startSSHThread

    /**
     * Polls the frame's SSH thread in performTask, which the ThreadContinuous base runs; 1000 is
     * passed to that base.
     */
    static class ThreadConnectionMonitor extends ThreadContinuous
    {
        private final JFrameSSH frame;

        public ThreadConnectionMonitor(JFrameSSH frame)
        {
            super(1000);
            this.frame = frame;
        }

        protected void performTask()
        {
            // the SSH thread lost its connection: inform the user and clean up
            synchronized (threadLock)
            {
                // The check runs under threadLock, so it cannot overlap the start thread's setup
                // or the stop thread's teardown of sshThread.
                if ((frame.sshThread != null) && (frame.sshThread.wasConnectionLost()))
                {
                    // the thread is kept here, as the field is cleared below before this task runs
                    final ThreadSSH lostThread = frame.sshThread;
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // The status text change and the thread stop are posted to the Swing
                            // event thread.
                            frame.cb.setText(resourceManager.getString("JFrameSSH_Connection_dropped"));
                            lostThread.stopThread();
                        }
                    });

                    // The message box and the window-closing event happen only when frame.m is false;
                    // the remaining cleanup runs in both cases.
                    if (!frame.m)
                    {
                        frame.showStatusDialog(false);
                        Object params[] =
                        { frame.getProductName() };
                        Message.show(frame, MessageFormat.format(resourceManager
                                .getString("JFrameSSH_Connection_Was_Dropped"), params));
                        frame.fireWindowClosingEvent();
                    }
                    // Runs in both branches, so the default login timer is always turned off after
                    // a lost connection.
                    frame.e.setDefaultLoginTimer(false);

                    // The monitor stops itself, so a lost connection is handled once. Clearing
                    // sshThread afterwards means a later stopSSH2Shell finds no SSH thread to
                    // stop.
                    stopThread();
                    frame.sshThread.cleanup();
                    frame.sshThread = null;
                } // end if thread not null
            } // end synchronized
        } // end performTask( )
    } // end of thread 

    // test main routine
    public static void main(String[] args)
    {

        // This is a manual test entry point; the first argument names the host. A negative result
        // from startSSH2Shell closes the session again.
        JDialogElapsedTime elapsedTimeDialog = new JDialogElapsedTime(null, "Launch SSH2 Client",
                "Launching...");

        // Test credentials are stored in CachedCredentials before the frame is built and are
        // printed back after the shell start.
        Credentials cr = new Credentials();
        cr.setUsernamePassword("joe", "shmow");
        CachedCredentials.setCredentials(cr);

        JFrameSSH ssh2Shell = null;
        try
        {
            // The first argument overrides the built-in host, and the port is fixed. A null viewer
            // class name sends the constructor to the standalone viewer.
            ssh2Shell = new JFrameSSH(new JFrame(), args.length > 0 ? args[0] : "172.30.14.125", 3105, "CCM 4850", "dEvIcEiD",
                    "uNiTtYpE", null, null, "cLiChArAcTeR", false, false, elapsedTimeDialog);
        }
        catch (ExceptionConstructorFailed ex)
        {
            ex.printStackTrace();
            return;
        }
        // true is passed as bTerminal to the client's shell start.
        int response = ssh2Shell.startSSH2Shell(true);
        System.out.println("RETURN IS " + response);

        System.out.println("USERNAME CREDENTIALS=" + CachedCredentials.getUsername());
        System.out.println("PASSWORD CREDENTIALS=" + CachedCredentials.getPassword());

        if (response < 0)
            ssh2Shell.stopSSH2Shell();

    } // end of JFrameSSH main

}// end of JFrameSSH
