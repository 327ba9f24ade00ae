package com.valtarex.ssh2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionConstructorFailed;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.gui.dialogs.JDialogElapsedTime;
import com.valtarex.lib.gui.dialogs.Message;
import com.valtarex.lib.util.CachedCredentials;
import com.valtarex.lib.util.Credentials;
import com.valtarex.lib.util.ResourceManager;
import com.mindbright.ssh2.SSH2SessionChannel;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * SSH2Client
 *
 * SSH2Client is used to establish an SSH2 connection. SSH2 Parameters are provided by the caller
 * of SSH2Client. A socket connection to the unit is established, authentication
 * occurs and encryption is turned-on. At this point, the transport layer is ready
 * to use. SSH2Client then connects the Unit Port specified by destPort. The Unit Port
 * is an anchor point of the tunneled Telnet connection. The caller is given a
 * local port, localPort, allowing the caller to make a Telnet connection to the
 * Telnet Tunnel.
 */

public class SSH2Client
{
    static ResourceManager resources = ResourceManager.getManager("com.valtarex.ssh2.Res");

    public Frame parentFrame;

    /**
     * When true, the username and password fields override the cached ones in both start methods.
     */
    protected static boolean credentialsProvided = false;

    protected static  String address    = "";
    protected static  String localHost  = "";

    protected static  int    defaultPort       = 22;
    protected static  String defaultPortString = Integer.toString(     defaultPort);
    protected static  String defaultPortRange  = Integer.toString(49152)+
                                                 "-"+
                                                 Integer.toString(49252);

    protected static  String    ssh2PortArg           = "";   // SSH2 server port from the
                                                              // command line
    protected static  String    username              = "";
    protected static  String    password              = "";
    protected static  String    keyFile               = "";
    protected static  String    passPhrase            = "";
    protected static  String    remoteTunnelPort      = "";   // Telnet tunnel on unit
    protected static  int       destPort              = 23;   // Telnet tunnel on unit
    protected static  int       localPort             = 49152;// first possible port
    protected static  String    localPortRange        = "";
    protected static  int       localPortMax          = 49252;// last possible port
    /**
     * Passed to StartSSH2 by startSSH2Client; the shell path always passes 0.
     */
    protected static  int       tunnelCount           = 1;
    protected static  String    authType              = "";

    public StartSSH2 starter;

    protected static Credentials credentials = new Credentials();

    protected JDialogElapsedTime statusDialog;

    protected static String usage = "";

    Thread sshThread = null;

    /**
     * Starts at 1 and drops to 0 on cancel. startSSH2Client returns it when no StartSSH2 was
     * built.
     */
    protected int resultCode     = 1;
    protected int openTunnels    = 0;
    boolean       cancelled      = false;

    String productName           = "";

    SSH2SessionChannel sshChannel;

    JFrameSSH   sshFrame;

    boolean   cacheCredentials = true;

    // SSH2Client constructor
    //
    public SSH2Client(
   		Frame           parent,
   		JFrameSSH 		sshFrame,
   		String          address,
		int             destPort,
		JDialogElapsedTime dialog)
            throws ExceptionConstructorFailed

    {
        Trace.logInfo("SSH2Client",
                        "Unit Address and port to SSH2 are "+
                        address+""+ ":"+destPort);

        parentFrame   = parent;
        this.sshFrame = sshFrame;
        // address and destPort are static, so each new client overwrites the values that every
        // instance and the connection thread read.
        this.address  = address;
        this.destPort = destPort;

        // Set up the status dialog
        statusDialog = dialog;
        statusDialog.setTitle(resources.getString("SSH2Client_Please_Wait"));
        statusDialog.setMessage(resources.getString("SSH2Client_Launching_"));
        statusDialog.setEnableCancelButton(true);

        // Cancel marks the client cancelled, sets resultCode to 0 and zeroes starter.connectionStatus, so
        // startSSH2Client returns 0 once woken. The connection is closed last.
        statusDialog.addListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                statusDialog.setVisible(false);

                if (starter != null)
                {
                   starter.connectionStatus = 0;
                }
                cancelled   = true;
                resultCode  = 0;
                synchronized(SSH2Client.this)
                {
                  SSH2Client.this.notifyAll();
                }

                stopSSH2Client();
            }
        });

        showStatusDialog(true);

        // Get address for CPS and 2Wire Telnet Host destination port.
        if ( (this.address == null)||(this.address.length() < 1) )
        {
            throw new ExceptionConstructorFailed("Invalid IP Address");
        }
        // Only ports 1 through 65535 are accepted; anything else fails construction.
        if ( (this.destPort > 0)&&(this.destPort <= 65535) )
        {
            // Then add destination port to return command with local port.
        }
        else
        {
            throw new ExceptionConstructorFailed("Invalid Telnet Server " +
                               "destination port number");
        }

    }

    /**
     * Picks a free local port, settles credentials, then builds the SSH2 connection on a separate
     * thread and waits for it. Returns 0 when no local port is free or the operator cancels,
     * resultCode when no StartSSH2 was built, localPort when starter.connectionStatus is 0, and starter.connectionStatus
     * otherwise.
     */
    public int startSSH2Client(boolean cache) throws IOException {
        Trace.logInfo("SSH2Client", "startSSH2Client() starting and cache is " + cache);
        

        this.cacheCredentials  = cache;
        
        if (this.sshFrame != null)
        {
        	this.sshFrame.setCacheCredentialsFlag(cache);        	
        }

        // Pick a local port for StartSSH2 to attach to.
        localPort = getLocalTcpPort();
        // 0 means no port in the range could be bound, and it doubles as the failure return.
        if (localPort == 0)
        {
            String errorText;
            errorText = resources.getString("SSH2Client_Unable_to_login");
            showStatusDialog(false);
            Message.show(parentFrame, errorText);
            return localPort;
        }

        // check to see if we have credentials, ask for them if necessary
        Trace.logInfo("SSH2Client", "startSSH2Client() checking credentials");

        // Credential order: with credentialsProvided, the username and password fields replace the
        // cached ones while the other cached attributes are kept. Otherwise a cached username is
        // used when caching is on. Otherwise the operator is prompted.
        if (cache)
        {
           credentials =  (Credentials)CachedCredentials.getAllCredentials().clone();
        }

        if (credentialsProvided)
        {
        	credentials =  (Credentials)CachedCredentials.getAllCredentials().clone();
        	credentials.setUsernamePassword(username,password);
        } else if (CachedCredentials.getUsername().length() != 0 && cache) {
        	credentials =  (Credentials)CachedCredentials.getAllCredentials().clone();
        } else {
            try
            {
                // The status dialog is hidden while the modal login dialog is up, then shown
                // again.
                showStatusDialog(false);
                promptOperator("");
                showStatusDialog(true);
            }
            catch (Exception e)
            {
               Trace.logInfo("SSH2Client", "startSSH2Client() - Operator cancelled user-login prompt");
               // promptOperator throws on cancel, so any exception here counts as a cancelled
               // login.
               return 0;
            }
        }


        // The status dialog's cancel button may have fired while credentials were being gathered.
        if(cancelled)
        {
            return 0;
        }

        // Construction and connection run off this thread, so it can wait below while the status
        // dialog's cancel button stays usable.
        Trace.logInfo("SSH2Client", "startSSH2Client() starting ssh thread");
        // Call StartSSH2 as a separate thread so we can comeback here.
        sshThread = new Thread(
                new Runnable()
            {
                public void run()
                {

                    Trace.logInfo("SSH2Client",
                                "threadStartSSH2 "+
                                SSH2Client.address+" "+
                                SSH2Client.defaultPort+" "+
                                credentials.getUsername() + " "+
                                SSH2Client.destPort+" "+
                                SSH2Client.localPort);

                    try
                    {
                        // Connects to the SSH2 server on defaultPort and forwards localPort to
                        // destPort on the unit, passing tunnelCount.
                        starter = new StartSSH2(
                                    parentFrame,
                                    SSH2Client.this,
                                    address,
                                    defaultPort,
                                    credentials.getUsername(),
                                    credentials.getPassword(),
                                    (String) credentials.getAttribute("Ssh2PrivateKey"),
                                    (String) credentials.getAttribute("Ssh2PassPhrase"),
                                    destPort,
                                    localPort,
                                    tunnelCount
                                    );

                        Trace.logInfo("SSH2Client",
                                    "threadStartSSH2 after StartSSH2 object build"+
                                    SSH2Client.address+" "+
                                    SSH2Client.defaultPort+" "+
                                    credentials.getUsername()+" "+
                                    SSH2Client.destPort+" "+
                                    SSH2Client.localPort);
                    }
                    catch(Exception e)
                    {
                        Trace.logError("SSH2Client", "StartSSH2 Constructor failure", e);
                        return;
                    }


                    try
                    {
                        Trace.logInfo("SSH2Client", "startSSH2Thread calling buildSSH2Connection");
                        starter.buildSSH2Connection();
                    }
                    catch(Exception e)
                    {
                        Trace.logError("SSH2Client", "buildSSH2Connection() failure", e);
                        return;
                    }
               }
            }, "StartSSH2 Thread");
        sshThread.start();

        // Wait for StartSSH2 thread to finish.
        Trace.logInfo("SSH2Client", "startSSH2Client() waiting for StartSSH2 object to end");
        synchronized(this)
        {
            try
            {
                // Blocks until some thread calls notifyAll on this client: the status dialog's
                // cancel listener, promptOperator on cancel, stopSSH2Client, or any other holder
                // of this client. There is no condition loop, so any notify ends the wait.
                this.wait();
            }
            catch(InterruptedException e)
            { 
                Trace.logError("SSH2Client", "startSSH2Client: Interrupted Exception received", e);
            }
        }
        Trace.logInfo("SSH2Client", "startSSH2Client() no longer waiting StartSSH2 object.");
        Trace.logInfo("SSH2Client", "Return value is "+localPort);

        
        // A null starter means construction failed or a cancelled login dropped it. resultCode is
        // then 1, or 0 after a cancel.
        if(starter == null)
        {
            return resultCode;
        }

        localHost = starter.getLocalAddress();
        
        // A cancellation always reports 0, overriding the chosen port.
        if(starter.connectionStatus == 0 || cancelled)
        {
            if(cancelled)
            {
                localPort = 0;
            }
            return localPort;
        }
        else
        {
            return starter.connectionStatus;
        }
    }

    /**
     * Uses the same credential handling as startSSH2Client, but builds a shell channel on this
     * thread and does no port search. Returns 1 on success, 0 when cancelled, and -1 when
     * construction or the shell build fails or starter.connectionStatus is non-zero.
     */
    public int startSSH2ClientShell(boolean cache) throws IOException {

        Trace.logInfo("SSH2Client", "startSSH2ClientShell() starting and cache is " + cache);
        
        this.cacheCredentials = cache;
        
        if (this.sshFrame != null)
        {
        	
        	Trace.logInfo("SSH2Client", "Setting the parents cache flag to " + cache);        	
        	this.sshFrame.setCacheCredentialsFlag(cache);
        	
        }

        // check to see if we have credentials, ask for them if necessary
        Trace.logInfo("SSH2Client", "startSSH2ClientShell() starting");
        Trace.logInfo("SSH2Client", "startSSH2ClientShell() checking credentials");

        if (cache)
        {
           credentials =  (Credentials)CachedCredentials.getAllCredentials().clone();
        }

        // Unlike startSSH2Client, a cached username with caching on skips the prompt by keeping
        // the clone taken just above.
        if (credentialsProvided)
        {
        	credentials =  (Credentials)CachedCredentials.getAllCredentials().clone();
        	credentials.setUsernamePassword(username,password);
        } else if (CachedCredentials.getUsername().length() == 0 || !cache) {
            try
            {
                showStatusDialog(false);
                promptOperator("");
                showStatusDialog(true);
            }
            catch (Exception e)
            {
               Trace.logInfo("SSH2Client", "startSSH2ClientShell() - Operator cancelled user-login prompt");
               return 0;
            }
        }


        if(cancelled)
        {
            return 0;
        }

        Trace.logInfo("SSH2Client", "startSSH2ClientShell() starting ssh thread");
        // Call StartSSH2 to return a shell channel.

        Trace.logInfo("SSH2Client",
                                    "threadStartSSH2 "+
                                    SSH2Client.address+" "+
                                    SSH2Client.defaultPort+" "+
                                    credentials.getUsername()+" "+
                                    SSH2Client.destPort+" "+
                                    SSH2Client.localPort);

        try
        {
            // destPort is passed as both the server port and the destination port, with a tunnel
            // count of 0. localPort is whatever the last port search left.
            starter = new StartSSH2(
                        parentFrame,
                        SSH2Client.this,
                        address,
                        destPort,
                        credentials.getUsername(),
                        credentials.getPassword(),
                        (String) credentials.getAttribute("Ssh2PrivateKey"),
                        (String) credentials.getAttribute("Ssh2PassPhrase"),
                        destPort,
                        localPort,
                        0
                        );

            Trace.logInfo("SSH2Client",
                        "threadStartSSH2 after StartSSH2 object build"+
                        SSH2Client.address+" "+
                        SSH2Client.defaultPort+" "+
                        credentials.getUsername()+" "+
                        SSH2Client.destPort+" "+
                        SSH2Client.localPort);
        }
        catch(Exception e)
        {
            Trace.logError("SSH2Client", "StartSSH2 Constructor failure", e);
            return -1;
        }

        try
        {
            Trace.logInfo("SSH2Client", "startSSH2Thread calling buildSSH2Connection");
            sshChannel = starter.buildSSH2Shell();
        }
        catch(Exception e)
        {
            Trace.logError("SSH2Client", "buildSSH2Connection() failure", e);
            return -1;
        }

        Trace.logInfo("SSH2Client", "startSSH2ClientShell() waiting for StartSSH2 object to end");
        Trace.logInfo("SSH2Client", "startSSH2ClientShell() no longer waiting StartSSH2 object.");
        
        if(starter.connectionStatus != 0 || cancelled)
        {
            if(cancelled)
            {
            	localPort = 0;
                return 0;
            }
            return -1;
        }
        else
        {
            return 1;
        }
    }

    public SSH2SessionChannel getSshChannel()
    {
        return sshChannel;
    }

    /**
     * Null until startSSH2Client has recorded the StartSSH2 local address.
     */
    public String getLocalHost()
    {
        return ((localHost.length()==0)?null:localHost);
    }


    /**
     * verifyAuthType
     *
     * Run through authentication options. Verify required values exist.
     */
    protected static void verifyAuthType()
    {
        // Checks only the values needed by authType and exits with status 0 when one is missing;
        // any other authType passes. With pw&key or key&pw it exits only when password, keyfile
        // and passphrase are all empty.
        if (authType.compareTo("pw") == 0)
        {
            if (password.length() == 0)
            {
                System.out.println("Password Required");
                System.exit(0);
            }
        }
        if (authType.compareTo("key") == 0)
        {
            if (keyFile.length() == 0)
            {
                System.out.println("KeyFile Required");
                System.exit(0);
            }
            if (passPhrase.length() == 0)
            {
                System.out.println("KeyFile requires a PassPhrase");
                System.exit(0);
            }
        }
        if ( (authType.compareTo("key|pw") == 0)||
             (authType.compareTo("pw|key") == 0) )
        {
            if ( (password.length() == 0)&&(keyFile.length() == 0)  )
            {
                System.out.println("Password or KeyFile and PassPhrase required");
                System.exit(0);
            }
            if ( (keyFile.length() > 0) && (passPhrase.length() == 0) )
            {
                System.out.println("KeyFile requires a PassPhrase");
                System.exit(0);
            }
        }
        if ( (authType.compareTo("pw&key") == 0)||
             (authType.compareTo("key&pw") == 0) )
        {
            if ( (password.length()   == 0)&&
                 (keyFile.length()    == 0) &&
                 (passPhrase.length() == 0)    )
            {
                System.out.println("Password and KeyFile/PassPhrase required");
                System.exit(0);
            }
        }
    }

    /**
     * getAuthType
     *
     * Search the given list of authentication types for authType and
     * return its index, or 1 if it is not in the list.
     */
    protected static int getAuthType(String[] authTypes, String authType)
    {
        int count   = 0;

        for (count = 0; count < authTypes.length; count++)
        {
            if (authTypes[count].compareTo(authType) == 0)
            {
                return(count);
            }
        }
        return(1);
    }

    /**
     * getOpenTunnels
     *
     * Return the number of open SSH2 Tunnels
     */
     public int getOpenTunnels()
     {
         return(this.openTunnels);
     }

    /**
     * openTunnel
     *
     * Connect a new tunnel.
     */
     public synchronized int openTunnel(int destPort)
     {
        // Requires starter, so this is only valid after a connection has been built. Only a
        // positive result from createTunnel is counted as open.
        int localTunnelPort;

        localTunnelPort = getLocalTcpPort();

        localTunnelPort = starter.createTunnel(localTunnelPort, destPort);

        if (localTunnelPort > 0)
        {
            this.openTunnels++;
        }
        return(localTunnelPort);
     }

    /**
     * closeTunnel
     *
     * Close the tunnel on the given local port.
     */
     public synchronized void closeTunnel(int localTunnelPort)
     {
         // The count drops on every call while starter exists, whether or not the port was one
         // this client opened.
         if (starter != null)
         {
             starter.closeTunnel(localTunnelPort);
             this.openTunnels--;
         }
     }

    /**
     * getLocalTcpPort
     *
     * Return a local port for StartSSH2's socket to attach to.
     * Use the port range passed in the argument if there is one,
     * otherwise look in the properties.ssh file for the port range.
     * Look up a range of available ports.
     *@return LocalPort
     */
    protected int getLocalTcpPort()
    {
        ServerSocket host       = null;
        int          firstPort  = 0;
        String       sPropDir   = "";
        String       sPropFile  = "";


        try
        {
            // Range order: localPortRange in the form low-high, otherwise the last LocalPortRange
            // line in properties.ssh in the user's home directory, otherwise the default range.
            if(localPortRange.length() != 0)
            {
                String lowPort  = localPortRange.substring(0, localPortRange.indexOf("-"));
                String highPort = localPortRange.substring(localPortRange.indexOf("-") + 1);

                localPort	=Integer.parseInt(lowPort);
                localPortMax   =Integer.parseInt(highPort);
            }
            else
            {

                sPropDir  = System.getProperty("user.home")+
                            System.getProperty("file.separator");

                sPropFile = sPropDir + "properties.ssh";

                File file = new File(sPropFile);
                if (file.exists() && file.canRead())
                {
                    // The file is read whole and closed at once; the lines are then taken from memory.
                    BufferedReader reader= new BufferedReader(new StringReader(new String(Files.readAllBytes(file.toPath()))));
                    String line = "";
                    // Reads to the end of the file, where readLine() returns null
                    // and the loop ends with an exception; the last entry wins.
                    while ((line = reader.readLine().trim()) != null)
                    {
                        if (line.indexOf("LocalPortRange") == 0)
                        {
                            // Skips the 14-character key and one separator. Example:
                            // "LocalPortRange=50000-50010" sets the range to 50000 through 50010.
                            line = line.substring(15);

                            String lowPort  = line.substring(0, line.indexOf("-"));
                            String highPort = line.substring(line.indexOf("-") + 1);

                            this.localPort  = Integer.parseInt(lowPort);
                            this.localPortMax =Integer.parseInt(highPort);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
        	// Parse failures are swallowed. localPort and localPortMax keep whatever was set
        	// before the failure.
        	Trace.logInfo("SSH2Client", "getLocalTcpPort: Unable to parse properties.ssh file or EOF reached.");
        }

        // An inverted or non-positive range falls back to 49152-49252.
        if ( (localPort > localPortMax) || (localPort <= 0) )
        {
            localPort    = 49152;
            localPortMax = 49252;
        }
        // Find the first free port in the range.
        for (firstPort = localPort; firstPort <= localPortMax; firstPort++)
        {
            try
            {
                // Probes each port by binding and releasing a server socket; localPort advances in
                // step with firstPort. Example: with 49152 taken and 49153 free, 49153 is
                // returned. When neither the field nor the file sets a range, the scan starts from
                // the port the previous call returned.
                host = new ServerSocket(localPort);
                host.close();
                break;
            }
            catch(IOException e)
            {
                localPort++;
            }
        }

        // 0 signals that every port in the range was taken.
        if (firstPort > localPortMax)
        {
            localPort = 0;
        }
        return(localPort);
    }

    /**
     * stopSSH2Client
     *
     * Call this method to close/disconnect an SSH2 session to the unit.
     * The SSH2Client.starter must be an active SSH2 Client connection
     * to perform this function successfully.
     */
    public void stopSSH2Client()
    {
        // Closes the connection, then zeroes starter.connectionStatus and wakes any thread waiting in
        // startSSH2Client. Exceptions are only logged.
        try
        {
            if (starter != null)
            {
                starter.closeSSH2Connection("SSH2 Client issued close request");

                synchronized (SSH2Client.this)
                {
                    starter.connectionStatus=0;
                    SSH2Client.this.notifyAll();
                }
            }
        }
        catch(Exception e)
        {
            Trace.logError("SSH2Client", "stopSSH2Client: Exception occurred while stopping SSH2Client", e);
        }
    }

    /**
     * promptOperator
     *
     * Call this method to prompt the operator for username and password
     * for an SSH2 connection to an SSH2 Telnet Server.
     *
     * The username and password obtained are stored in
     * SSH2Client.credentials
     */
    void promptOperator(String message) throws Exception
    {
        if (message.length() == 0)
        {
            message = resources.getString("SSH2Client_SSH2_User_Login");
        }

        try
        {
        	// Without caching, stored credentials are cleared so the dialog opens empty.
        	if(this.cacheCredentials == false)
        	{
        		credentials.clearCredentials();
        	}
        	
	        JDialogAuthentication dialog =  new JDialogAuthentication
	        (
				this.parentFrame, message, credentials
	        );

	        dialog.setLocationRelativeTo(this.parentFrame);
	        dialog.setModal(true);
	        // The dialog is modal, so this call blocks until it closes.
	        dialog.setVisible(true);

	        if (!dialog.wasOkPressed())
	        {
	            dialog.setVisible(false);
	            dialog.dispose();

	            if ((starter != null) && (starter.closeRequested))
	                starter = null;
	            
	            // A cancel wakes any waiter in startSSH2Client, closes the connection and throws.
	            // Callers treat the exception as a cancelled login.
	            resultCode = 0;
	            cancelled   = true;
	            synchronized(SSH2Client.this)
	            {
	              SSH2Client.this.notifyAll();
	            }
	
	            stopSSH2Client();
	            throw new ExceptionRequestFailed("User cancelled login dialog");
	        }

            dialog.setVisible(false);
            dialog.dispose();

        }
        catch (ExceptionConstructorFailed e)
        {
            Trace.logError("SSH2Client", e.getMessage(), e);
            // A dialog that cannot be built is reported with the same exception type as a cancel.
            throw new ExceptionRequestFailed("Login dialog constructor failed");
        }
    }

    /**
     * Runs directly on the event dispatch thread and through invokeAndWait elsewhere, since
     * invokeAndWait cannot be called from that thread. Either way it returns only after the dialog
     * has changed. Hiding the dialog also disposes it.
     */
    void showStatusDialog(final boolean show)
    {
        if (statusDialog != null)
        {
            Trace.logInfo("SSH2Client", "showStatusDialog() " + show);

            final Runnable run = new Runnable()
            {
                public void run()
                {
                    statusDialog.pack();
                    statusDialog.setVisible(show);
                    if (!show)
                    {
                        statusDialog.dispose();
                    }
                }
            };
            if (SwingUtilities.isEventDispatchThread())
            {
                run.run();
            }
            else
            {
                try
                {
                    SwingUtilities.invokeAndWait(run);
                }
                catch (Exception e)
                {
                    Trace.logError("SSH2Client", "Excepion while in invokeAndWait", e);
                }
            }
        }
    }


    /**
     * main
     *
     * Opens the tunnels from the command line and prints the first local port (0 on failure).
     * The tunnels stay open until the process is stopped.
     */
    public static void main(String[] args) throws Exception
    {
        usage = "SSH2Client address=ADDRESS username=USER remoteport=PORT [ssh2port=PORT]"+
                " [password=PASSWORD] [keyfile=FILE] [passphrase=PHRASE]"+
                " [localportrange=LOW-HIGH] [tunnels=COUNT]";
        evaluateArguments(args);
        verifyAuthType();

        defaultPort         = Integer.parseInt(ssh2PortArg);
        credentialsProvided = true;
        Credentials keys = new Credentials();
        keys.setAttribute("Ssh2PrivateKey", keyFile);
        keys.setAttribute("Ssh2PassPhrase", passPhrase);
        CachedCredentials.setCredentials(keys);

        JDialogElapsedTime dialog = new JDialogElapsedTime(null, "Launch SSH2 Client", "Launching...");
        SSH2Client client = new SSH2Client(null, null, address, Integer.parseInt(remoteTunnelPort), dialog);
        System.out.println(client.startSSH2Client(true));
    }

    /**
    * evaluateArguments
    *
    * evaluate the command line arguments (for use from DOS/UNIX prompt)
    */
    private static void evaluateArguments(String[] args)
    {
        // address, username and remoteport are required; a missing one prints the usage text and
        // exits with status 0. ssh2port defaults to 22 and localportrange to 49152-49252.
        // password, keyfile, passphrase and tunnels are optional, and a non-numeric tunnels value
        // keeps the count at 1.
        try
        {
            // Get Cps Address
            address = getArgValue(args,"address");
        }
        catch(Exception e0)
        {
            System.out.println("Did not see CPS IP Address on command line.");
            System.out.println("Syntax Error:");
            System.out.println(usage);
            System.exit(0);
        }

        try
        {
            // Get Ssh2 Telnet Server port, 22 is default
            ssh2PortArg = getArgValue(args,"ssh2port");

        }
        catch(Exception e0)
        {
            System.out.println("Did not see SSH2 Server Port on command line.");
            System.out.println("Using SSH2 Server Port of 22.");
            ssh2PortArg = SSH2Client.defaultPortString;
        }

        try
        {
            // Get Local Tunnel Port Range from command line
            localPortRange = getArgValue(args,"localportrange");

        }
        catch(Exception e0)
        {
            System.out.println(
                "Did not see Local Tunnel Port Range on a command line.");
            System.out.println("Using Default Port Range of 49152-49252");
            localPortRange = SSH2Client.defaultPortRange;
        }

        try
        {
            // Get Username from command line
            username = getArgValue(args,"username");

        }
        catch(Exception e0)
        {
            System.out.println("Did not see Username on command line");
            System.out.println("Syntax Error:");
            System.out.println(usage);
            System.exit(0);
        }

        try
        {
            // Get Password from command line
            password = getArgValue(args,"password");
        }
        catch(Exception e0)
        {
            // Password is not manditory
        }

        try
        {
            // Get KeyFile from command line
            keyFile = getArgValue(args,"keyfile");
        }
        catch(Exception e0)
        {
            // KeyFile is not mandatory
        }

        try
        {
            // Get Passphrase from command line
            passPhrase = getArgValue(args,"passphrase");
        }
        catch(Exception e0)
        {
            // Passphrase is not mandatory
        }

        try
        {
            // Get Remote Port from command line
            remoteTunnelPort = getArgValue(args,"remoteport");
        }
        catch(Exception e0)
        {
            System.out.println("Did not see Remote Tunnel Port on command line");
            System.out.println("Syntax Error:");
            System.out.println(usage);
            System.exit(0);
        }

        try
        {
            // Get Tunnel Count
            tunnelCount = (Integer.valueOf(getArgValue(args,"tunnels"))).intValue();

        }
        catch(Exception e0)
        {
            // Tunnel count not is not mandatory
        }

    }

    /**
     * getArgValue
     *
     * get the value associated with the attribute
     */
    private static String getArgValue(String[] args, String att)
      throws Exception
    {
        // The first argument holding att=value wins, and an argument that fails to parse is
        // skipped. No match throws a plain Exception, which callers treat as an absent option.
        String val=null;
        String temp=null;
        int found=-1;
        boolean done=false;
        int i=0;
        while(!done && i < args.length)
        {
            try
            {
                // title is handled separately. If the argument being checked lacks "title=", null
                // is returned at once, so only the first argument is ever examined. Surrounding
                // quotes are stripped, so title="Box A" gives Box A.
                if ( (att.compareTo("title"))== 0)
                {
                   found=args[i].indexOf("title=");
                    if (found < 0)
                    {
                         return(val); // Use default title
                    }
                    done=true;
                    val=args[i];
                    val=val.substring(6);   // value starts at 6 char
                    if(val.charAt(0) == '"')// no spaces in the value
                    {
                        val=val.substring(1);
                    }
                    found=val.lastIndexOf('"');
                    if( found > 0)          // title="value
                    {
                        val=val.substring(0,found);
                    }
                    return(val);
                }
                temp=parseForValue(args[i],att);
                done=true;
                val=temp;
            }
            catch(Exception e0x)
            {
            }
            i++;
        }
        if(!done)
        {
            throw new Exception();
        }
        return(val);
    }

    /**
     *  Parses a single line of a the command line arguments.
     */
    private static String parseForValue(String s, String attribute)
            throws Exception
    {
        // Splits on whitespace and matches the name before the first '=' without regard to case.
        // Example: "SSH2Port=2222" for "ssh2port" gives "2222", and "a=b=c" for "a" gives "b=c".
        StringTokenizer st     = null;
        String token = null;
        int loc=0;

        st = new StringTokenizer(s);
        while(st.hasMoreTokens())
        {
            token = st.nextToken();
            loc=token.indexOf("=", 0);
            if(loc != -1)
            {
                if(token.substring(0, loc).equalsIgnoreCase(attribute))
                {
                    return(token.substring(++loc));
                }
            }
        }
        throw new Exception();
    }

    // allows subclasses to override this value.
    String getProductName()
    {
        // The branding class is loaded by name, so this class has no compile-time dependency on
        // it; getString is static, hence the null target. On any failure the default name is used.
        try
        {
            String branding =
                "com.valtarex.avworks.services.AVWorksBranding";

            Class brandingClz  = Class.forName(branding);
            Method m =
                brandingClz.getMethod("getString", new Class[] {String.class, String.class});
            productName =
                (String) m.invoke(null, new Object[] { new String("DBaseDirectoryName"), new String("Valtarex AVWorks")});
        }
        catch(Exception e)
        {
            Trace.logInfo("JFrameTelnet", "Could not find Branding class. Using default product name.");
            productName = "Valtarex AVWorks";
        }

        return(productName);
    }
}
