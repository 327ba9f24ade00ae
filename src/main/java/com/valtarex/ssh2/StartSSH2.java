/*
 * Builds an SSH2 session for the client in stages. It seeds a shared random generator, opens a
 * socket and transport from a fixed set of algorithm properties, authenticates with a key file
 * and/or password, and then opens a session carrying either local port forwards or a PTY shell.
 * buildSSH2Connection and buildSSH2Shell run the same sequence, re-prompting the operator through
 * client when authentication fails and waking threads waiting on the client monitor once they
 * finish. During key exchange, host keys are checked against files under a per-user home
 * directory, with dialogs asking for confirmation. The class also answers SSH2Interactor callbacks
 * with fixed replies.
 */
package com.valtarex.ssh2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionConstructorFailed;
import com.valtarex.lib.gui.dialogs.Message;
import com.valtarex.lib.util.CachedCredentials;
import com.valtarex.lib.util.ResourceManager;
import com.valtarex.ssh2.util.RandomSeed;
import com.mindbright.jca.security.SecureRandom;
import com.mindbright.ssh2.SSH2;
import com.mindbright.ssh2.SSH2AuthPassword;
import com.mindbright.ssh2.SSH2AuthPublicKey;
import com.mindbright.ssh2.SSH2Authenticator;
import com.mindbright.ssh2.SSH2Connection;
import com.mindbright.ssh2.SSH2Exception;
import com.mindbright.ssh2.SSH2HostKeyVerifier;
import com.mindbright.ssh2.SSH2Interactor;
import com.mindbright.ssh2.SSH2KeyFingerprint;
import com.mindbright.ssh2.SSH2KeyPairFile;
import com.mindbright.ssh2.SSH2Preferences;
import com.mindbright.ssh2.SSH2PublicKeyFile;
import com.mindbright.ssh2.SSH2SessionChannel;
import com.mindbright.ssh2.SSH2Signature;
import com.mindbright.ssh2.SSH2SignatureException;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.ssh2.SSH2TransportEventAdapter;
import com.mindbright.ssh2.SSH2UserAuth;
import com.mindbright.ssh2.SSH2UserCancelException;
import com.mindbright.util.SecureRandomAndPad;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * This class is used to create a ssh2 session - its main functions are
 * to build Transport-, authentication- and connection-layers
 */
public class StartSSH2 implements SSH2Interactor {

    /**
     * Read once at class load from JDialogKeyPairGenerator.alternateFlow. When true it clears key
     * settings in the constructor, stops the tunnel loop after one extra forward, makes the
     * three-argument askConfirmation always return false, and makes fingerprintMatch always show
     * the accept-key prompt.
     */
    private static boolean __JDebug = JDialogKeyPairGenerator.alternateFlow;
    
    /**
     * Shared bundle that supplies every status, warning and prompt string used below.
     */
    static ResourceManager resources = ResourceManager.getManager("com.valtarex.ssh2.Res");

    /**
     * Parent window for every Message and JOptionPane dialog shown by this class.
     */
    public Frame frame;

    /**
     * Required; the constructor rejects null. It supplies the status dialog, credentials, cancel
     * flag, local port, tunnel counter and operator prompt used throughout the build steps.
     */
    SSH2Client client;
    
    String host;

    /**
     * SSH server TCP port. It is used for the socket and as part of the per-host fingerprint
     * property key.
     */
    int port;

    String username = "";

    String password = "";

    String privateKeyPath = "";

    String passphrase = "";

    /**
     * Remote side of the first forward; buildConnectionLayer increments it once for each extra
     * tunnel.
     */
    int remotePort;

    /**
     * Local side of the first forward; after buildConnectionLayer it holds the last port
     * forwarded, which getLocalTcpPort returns.
     */
    int localPort;
    
    /**
     * Starts at 1, is set to 0 when the transport or the whole chain succeeds, and is set to -1
     * when building the transport, loading a key file or asking a confirmation throws.
     */
    int connectionStatus = 1;

    /**
     * Set from a transport exception message or from the permission-denied text; null until one of
     * those happens.
     */
    String connectionStatusMessage;

    /**
     * Set by closeSSH2Connection and whenever the operator declines a host key. In
     * buildSSH2Connection it ends the authentication loop and suppresses the failure dialog and
     * exception.
     */
    boolean closeRequested = false;
    
    /**
     * Set when the key file could not be loaded, so that the retry loops skip their generic
     * try-again dialog after the key-file message; the loops reset it before prompting again.
     */
    boolean keyFileFailed = false;
    
    /**
     * Local IP of the SSH socket, used as the bind address for every local forward and for
     * closeTunnel.
     */
    String localAddress;
    
    /**
     * Number of consecutive forwards; the constructor accepts 0 to 16.
     */
    int tunnelCount = 1;

    /**
     * Static and shared by all instances; randomSeed() creates it lazily.
     */
    public static RandomSeed cachedRandomSeed;

    /**
     * Static; the first initSeedGenerator call creates it, later calls reseed it, and each new
     * SSH2Transport receives it.
     */
    public static SecureRandomAndPad secureRandom;

    /**
     * Opened by buildTransportLayer; its read timeout is cleared once the tunnels are open.
     */
    Socket socket;

    /**
     * Set by the connection-layer builders; getInputStream and getOutputStream read from it, so
     * one of those builders must run first.
     */
    SSH2SessionChannel session;

    /**
     * Replaced on every buildProperties call, so values stored with setProperty last only until
     * the next transport build.
     */
    Properties properties;

    SSH2Transport transport;

    /**
     * True when a non-empty key path is in use; it decides whether a publickey module is added
     * before the password module.
     */
    boolean useKeyFile = false;

    /**
     * Valid only after buildAuthenticationLayer succeeds; both connection-layer builders pass it
     * to SSH2Connection.
     */
    SSH2UserAuth userAuth;

    SSH2Connection connection;
    
    /**
     * Per-product directory path ending in a separator, or null when unusable; host key files live
     * under homeDir + "hostkeys".
     */
    String homeDir;

    /**
     * Stores the connection parameters and validates them.
     * @throws ExceptionConstructorFailed if a required parameter is missing
     * or the amount of tunnels is out of range
     */
    public StartSSH2(Frame frame, SSH2Client client, String host, int port,
            String username, String password, String privateKeyPath,
            String passphrase, int remotePort, int localPort, int tunnelCount)
            throws ExceptionConstructorFailed   {
        // All arguments are stored before validation, so a failing check still leaves the fields
        // assigned on this instance.
        this.frame = frame;
        this.client = client;
        this.host = host;
        this.username = username;
        this.password = password;
        this.privateKeyPath = privateKeyPath;
        this.passphrase = passphrase;
        this.remotePort = remotePort;
        this.localPort = localPort;
        this.port = port;
        this.tunnelCount = tunnelCount;        
        Trace.logInfo("StartSSH2", "constructor() starting");
        // Verify all parameters
        if (this.client == null) {
            throw new ExceptionConstructorFailed(
                    "SSH2Client instance failure");
        }
        if (this.host == null) {
            throw new ExceptionConstructorFailed("IP address missing");
        }
        if (this.username == null) {
            throw new ExceptionConstructorFailed("Username missing");
        }
        // A non-empty key path selects public-key authentication. A null path becomes empty
        // strings for both path and passphrase, so later length() calls on it succeed.
        if (this.privateKeyPath != null) {
            if (this.privateKeyPath.length() > 0) {
                useKeyFile = true;
                // With the flag set, the path and passphrase are cleared while useKeyFile stays
                // true.
                if (__JDebug) {
                	this.privateKeyPath = "";
                	this.passphrase = "";
                }
            }
        } else {
            this.privateKeyPath = "";
        	this.passphrase = "";
        }
        
        // A tunnel count above 16 or below 0 is rejected; 0 through 16 pass.
        if (this.tunnelCount > 16 || this.tunnelCount < 0) 
        {
        	throw new ExceptionConstructorFailed(
            "Invalid amount of tunnels entered");
        }
        
        Trace.logInfo("StartSSH2", "constructor() ending");
    }

    /**
     * Builds the properties object used to create the <code>SSH2Transport</code>
     * object.
     * 
     * @return the <code>Properties</code> objected created
     */
    public Properties buildProperties() {
        // A new Properties object is created on each call, discarding any fingerprint entries
        // added earlier through setProperty.
        properties = new Properties();
        
        // Each algorithm entry is a comma-separated name list offered to the server during key
        // exchange.
        properties.put("kex-algorithms",
                "diffie-hellman-group1-sha1," +
                "diffie-hellman-group-exchange-sha1");

        properties.put("server-host-key-algorithms", "ssh-rsa,ssh-dss");
        properties.put("enc-algorithms-cli2srv", "blowfish-cbc,aes128-cbc");
        properties.put("enc-algorithms-srv2cli", "blowfish-cbc,aes128-cbc");       
        properties.put("mac-algorithms-cli2srv", "hmac-md5,hmac-sha1");       
        properties.put("mac-algorithms-srv2cli", "hmac-md5,hmac-sha1");
        properties.put("comp-algorithms-cli2srv", "none");
        properties.put("comp-algorithms-srv2cli", "none");
        properties.put("languages-cli2srv", "");
        properties.put("languages-srv2cli", "");
        properties.put("package-version", SSH2.getPackageVersion(
                "AVWorks SSH Client", 1, 0, "(non-commercial)"));
        properties.put("protocol", "auto"); // auto/ssh1/ssh2
        // verifyKnownSSH2Hosts reads "server" back to name the stored host key file.
        properties.put("server", host); // xxx.xxx.xxx.xxx
        properties.put("real-server", "real-server");
        properties.put("local-bind", "127.0.0.1");
        properties.put("proxy-type", "none");
        properties.put("proxy-host", "proxy-host");
        properties.put("proxy-port", "proxy-port");
        properties.put("proxy-user", "proxy-user");
        properties.put("proxy-proto", "proxy-proto");
        // verifyKnownSSH2Hosts reads "username" back to label a stored host key.
        properties.put("username", username);
        properties.put("password", password);
        properties.put("tispassword", "tispassword");
        properties.put("passphrase", passphrase);
        properties.put("proxy-password", "proxy-password");
        properties.put("auth-method", "password");
        properties.put("display", "localhost:0");
        properties.put("mtu", "0");
        properties.put("alive", "0");
        properties.put("compression", "0");
        properties.put("x11-forward", "false");
        properties.put("prvport", "false");
        properties.put("force-pty", "false");
        properties.put("remfwd", "false");
        properties.put("idhost", "true");
        properties.put("portftp", "false");
        properties.put("sftpbridge-host", "");
        properties.put("sftpbridge-port", "");
        // "false" makes strictHostKeyCheck return false, so missing host key directories and files
        // lead to prompts instead of refusal.
        properties.put("strict-hostid", "false");
        properties.put("log-file", "SSH2_LogFile.txt");
        properties.put("log-append", "true");
        // With the flag set, every properties build also increments JFrameSSH.instanceCount.
        if (__JDebug) {
            JFrameSSH.instanceCount++;
        }
        return properties;
    }

    /** Called by the Client to get the SSH2Connection Layer */
    public void buildSSH2Connection() throws IOException {

        // The flag is read on each call; when set, it forces password-only retries, resets status
        // on transport failure and limits the loop to one pass.
        boolean __JDebug_buildSSH2Connection = JDialogKeyPairGenerator.alternateFlow;

        Trace.logInfo("StartSSH2", "buildSSH2Connection() " +
        		"initializing Seed Generator");
        // Must run before buildTransportLayer, which hands the static secureRandom to the new
        // SSH2Transport; on the first call that field is still null.
        initSeedGenerator();        

        client.statusDialog.setMessage(resources.getString("StartSSH2_Establishing_SSH2_Transport_Layer"));
        
        // Start transport layer
        
        if (client.cancelled) return;
        
        Trace.logInfo("StartSSH2", "buildSSH2Connection() " +
        		"Starting Transport Layer");
        	
        // On transport failure the status dialog is hidden and the error is shown unless a close
        // was requested. Waiters on client are woken and the client is stopped. An IOException
        // follows unless the close was requested, in which case the method returns quietly.
        if ( buildTransportLayer() == false) {	
        	String message = resources.getString("StartSSH2_SSH2_Transport_Layer");
        		
        	client.showStatusDialog(false);
        	        	
        	if (closeRequested == false) {
        		Message.show(frame,message);
    		}
        	// A requested close (or the flag) also sets connectionStatus and client.localPort to 0
        	// before waiters wake, so they read those values.
        	if (closeRequested || __JDebug_buildSSH2Connection) {
        		connectionStatus = 0;
        		client.localPort = 0;
        	}
        	// notifyAll needs the client monitor held, hence the synchronized block around it.
        	synchronized (client) {
                client.notifyAll();
    		}
    		
    		client.stopSSH2Client();
    		
    		if (closeRequested == false) {
    			
    			throw new IOException(resources.getString("StartSSH2_SSH2_Transport_Layer"));
    		}
    		else {
    			return;
    		}
    	}
        
        // Build Authentication Layer
        Trace.logInfo("StartSSH2", "buildSSH2Connection() " +
        		"starting Authentication Layer");
        	
        client.statusDialog.setMessage(resources.getString("StartSSH2_Establishing_Authentication"));
        	
        // Each pass builds a fresh authenticator from the current username, password and key
        // fields. The loop stops on success, cancel, a close request or a dropped transport.
        while (client.cancelled == false && closeRequested == false && transport.isConnected()) {
        	
        	if (!buildAuthenticationLayer())	{
        		if (transport.isConnected()) {
        			
                    client.showStatusDialog(false);
        			
        			try {
        				String err = resources.getString("StartSSH2_Try_Again");
        				
        				// If the key-file dialog was already shown in buildAuthenticationLayer,
        				// the generic try-again message is skipped.
        				if (keyFileFailed == false) Message.show(frame,err);
        				
        				keyFileFailed = false;
	        			
        				// Blocks for new credentials; any exception from this block is treated as
        				// the operator cancelling.
        				client.promptOperator("");                        
        				
        				username = client.credentials.getUsername();
        				
        				password = client.credentials.getPassword();
        				
        				privateKeyPath =  (String) client.credentials.getAttribute("Ssh2PrivateKey");
        				
        				passphrase =  (String) client.credentials.getAttribute("Ssh2PassPhrase");
        				
        				// Same key-path rule as the constructor: a non-empty path enables the key
        				// file, and the flag forces password only.
        				if (privateKeyPath.length() > 0) {
        					
        		            useKeyFile = true;
        					
        		            if (__JDebug_buildSSH2Connection) 
        		            	useKeyFile = false;        		                	
            			}
        				else{
        					useKeyFile = false;
            			}

                        client.showStatusDialog(true);
                        		        				
        				continue;
        			}
        			catch (Exception e) {
        				//exception occur when user hit cancel
        				
        				e.printStackTrace();
        				
        				// After cancelling, the loop continues only while stopping the client
        				// leaves client.cancelled false and the transport connected, unless the
        				// flag breaks it.
        				Trace.logInfo("StartSSH2", "Operator cancelled user-login prompt");

                        client.showStatusDialog(false);

                        client.stopSSH2Client();
        									
        				if (__JDebug_buildSSH2Connection) {
        					break;
        				}
        			}
        		}
        		else {
        			//connection got closed
        			
        			client.showStatusDialog(false);
        			 
        			// The transport closed during authentication: the host is formatted into the
        			// message, client.localPort is reset to 0, waiters are woken and the client is
        			// stopped without an exception.
        			String message = resources.getString("StartSSH2_Connection_Dropped");        				
        			
        			Message.show(frame,MessageFormat.format(message,host));

            		client.localPort = 0;
                 
                    synchronized (client) {
                        client.notifyAll();
        			}
            		
            		client.stopSSH2Client();
            		
        			return;
                }
        	}
        	
        	else {
        		// user got authenticated - break the loop
        		
        		break;
        	}

        	// With the flag set, the loop ends after one failed pass and falls through to the
        	// checks below.
        	if (__JDebug_buildSSH2Connection) break;
        		
        } // end while loop
        
        // before we advance check if transport layer is still open
        
        if (transport.isConnected() == false) return;
        
        // Both early returns leave connectionStatus unchanged and notify no waiters.
        if (client.cancelled)	return;
        
        
        // Build Connection Layer
        Trace.logInfo("StartSSH2", "buildSSH2Connection() " +
        		"starting Connection Layer");
        	
        client.statusDialog.setMessage(resources.getString("StartSSH2_Establishing_Connection"));
    	
        // A connection-layer failure hides the status dialog, shows an error and throws.
        if ( buildConnectionLayer() == false) {
            		
        	String message = resources.getString("StartSSH2_SSH2_Connection_Layer");
        	
        	client.showStatusDialog(false);
        	
        	Message.show(frame,message);
        	        	
        	throw new IOException("Connection Layer failure"); 
        }
        
        // 0 marks the full chain as built; waiters woken below read it through
        // getConnectionStatus.
        connectionStatus = 0;
        
        Trace.logInfo("StartSSH2", "buildSSH2Connection() " +
        		"Connection Layer Complete");

        // The status dialog is closed here only when credentials were supplied in advance.
        if (client.credentialsProvided) client.showStatusDialog(false);        	

        synchronized (client) {
            client.notifyAll();
		}
                
        return; // end method
    }

    /** Called by the Client to get the SSH2Shell */
    public SSH2SessionChannel buildSSH2Shell() throws IOException {

        // The flag is read on each call; when set, it forces password-only retries and limits the
        // loop to one pass.
        boolean __JDebug_buildSSH2Shell = JDialogKeyPairGenerator.alternateFlow;

        Trace.logInfo("StartSSH2", "buildSSH2Shell() initializing Seed Generator");
        // Same ordering rule as buildSSH2Connection: the random generator must exist before the
        // transport is created.
        initSeedGenerator();
       
       Trace.logInfo("StartSSH2", "buildSSH2Shell() Starting Transport Layer");

        client.statusDialog.setMessage(resources.getString("StartSSH2_Establishing_SSH2_Transport_Layer"));
       
       
        // Start transport layer
        if (buildTransportLayer() == false) {
        	// Unlike buildSSH2Connection, a transport failure here shows no dialog and does not
        	// stop the client before throwing.
        	throw new IOException(resources.getString("StartSSH2_SSH2_Transport_Layer"));
        }

        // Build Authentication Layer
        Trace.logInfo("StartSSH2", "buildSSH2Shell() " +
        		"starting Authentication Layer");
        
        client.statusDialog.setMessage(resources.getString("StartSSH2_Establishing_Authentication"));
        
        // The loop has no cancel check. It ends on successful authentication, a dropped transport,
        // a return, or the flag.
        while (transport.isConnected()){
        	if(buildAuthenticationLayer()) break;
        	
        	if (transport.isConnected()) {
               
        		client.showStatusDialog(false);
        		
        		try {
        			String err = resources.getString("StartSSH2_Try_Again");
        			
        			// Same retry steps as buildSSH2Connection: optional try-again dialog, prompt,
        			// then reload of the credential fields and the key-file choice.
        			if (keyFileFailed == false) Message.show(frame,err);
        			
        			keyFileFailed = false;
        			
        			client.promptOperator("");
        			
        			username = client.credentials.getUsername();
    				
    				password = client.credentials.getPassword();
    				
    				privateKeyPath =  (String) client.credentials.getAttribute("Ssh2PrivateKey");
    				
    				passphrase =  (String) client.credentials.getAttribute("Ssh2PassPhrase");
    				
    				if (privateKeyPath.length() > 0) {
    					
    		            useKeyFile = true;
    					
    		            if (__JDebug_buildSSH2Shell) 
    		            	useKeyFile = false;        		                	
        			}
    				else{
    					useKeyFile = false;
        			}
                    
    				client.showStatusDialog(true);
    				
    				continue;
        		}
        			
        		catch (Exception e) {
        				e.printStackTrace();
        				
        				Trace.logInfo("StartSSH2", "Operator cancelled user-login prompt");

                        client.showStatusDialog(false);

                        client.stopSSH2Client();
        									
        				// With the flag set, a cancelled prompt ends the loop.
        				if (__JDebug_buildSSH2Shell) break;
        		}
        		
            }
        	else {
                // When the transport dropped with no recorded message, a generic message naming
                // the host is shown. A recorded message, such as permission denied, is shown
                // instead; with the flag set, both are shown.
                if (connectionStatusMessage.length() == 0) {
                	
                    String connectionError = MessageFormat.format(resources
                            .getString("StartSSH2_Connection_Dropped"),
                            new Object[] { host });
                    Message.show(frame,connectionError);
                    if (!__JDebug_buildSSH2Shell)
                        return null;
                }
                Message.show(frame,connectionStatusMessage);
                
                return null;
            }
        	if (__JDebug_buildSSH2Shell) break;    	
        }
        
        // A null return tells the caller the transport was lost before the connection layer.
        if (transport.isConnected() == false) return null;	// disconnected
        
        // Build Connection Layer
        Trace.logInfo("StartSSH2", "buildSSH2Shell() " +
        		"starting Connection Layer");
        client.statusDialog.setMessage(resources.getString("StartSSH2_Establishing_Connection"));
        // May return null when the session fails to open; connectionStatus is still set to 0 and
        // that null is returned.
        session = buildConnectionLayerShell();
         
        connectionStatus = 0;

        Trace.logInfo("StartSSH2", "buildSSH2Shell() " +
        		"Connection Layer Complete");

        synchronized (client) {
            client.notifyAll();
		}
                
        return session; // end method
    }

    /**
     * Needs transport and userAuth from the earlier stages. It opens a session, requests a 24 x 80
     * PTY of the type from getTermType, and returns null after showing an error when openStatus()
     * is not 1.
     */
    SSH2SessionChannel buildConnectionLayerShell() {
        Trace.logInfo("StartSSH2", "buildConnectionLayerShell() " +
        		"building Connection Layer");

        
        connection = new SSH2Connection(userAuth, transport);

        transport.setConnection(connection);
        
        session = connection.newSession();
        
        session.requestPTY(getTermType(),24,80, null);
        
        
        if (session.openStatus() != 1) {
        	
        	String message = resources.getString("StartSSH2_Failed_to_open");
        	
        	Message.show(frame,message);
        	
            return null;
        }
        return session;
    }
    
    /**
     * Maps client.sshFrame.K.getTerminalMode() to a terminal name: 1 VT100, 2 ASCII, 3 VT100Plus,
     * 4 VT102, 5 VT220, 6 VT320, 10 VT52, any other value "". Any exception while reading the
     * mode, including a null sshFrame, gives VT100. With the flag set, modes 1 to 6 give VT52.
     */
    String getTermType() {

    	boolean __JDebug_getTermType = JDialogKeyPairGenerator.alternateFlow;

        int terminalMode;
        try {
        	 terminalMode = client.sshFrame.K.getTerminalMode();
        }
        catch (Exception e) {
        	e.printStackTrace();
        	return "VT100";
        }
        if (__JDebug_getTermType && terminalMode >= 1 && terminalMode <= 6) {
        	return "VT52";
        }
        switch (terminalMode) {
        case 10:
        	return "VT52";
        case 1:
        	return "VT100";
        case 3:
        	return "VT100Plus";
        case 4:
        	return "VT102";
        case 5:
        	return "VT220";
        case 6:
        	return "VT320";
        case 2:
        	return "ASCII";

        }
        return "";
    }

    /**
     * Returns 1 before any stage completes, 0 after success and -1 after a recorded failure.
     */
    public int getConnectionStatus() {
        return connectionStatus;
    }

    public String getConnectionStatusMessage() {
        return connectionStatusMessage;
    }
    
    /**
     * After buildConnectionLayer this is the last local port forwarded, not necessarily the first
     * one requested.
     */
    public int getLocalTcpPort() {
        return localPort;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    /**
     * Does nothing before a transport exists. Otherwise it marks the close as requested and sends
     * a disconnect only when reasonCode is non-null.
     */
    public void closeSSH2Connection(String reasonCode) {
    	if (transport != null){
    		closeRequested = true;
    		if(reasonCode != null) transport.normalDisconnect(reasonCode);
    	}
    }

    // Starts bootstrapping and returns when key exchange has completed
    boolean buildTransportLayer()
    {
        // Preferences come from a freshly built property set, so each transport attempt starts
        // from the same defaults.
        SSH2Preferences prefs = new SSH2Preferences(buildProperties());
        try {
            Trace.logInfo("StartSSH2", "buildTransportLayer() " +
            		"building socket to " + host + ":" + port);
            // Connection errors from the socket land in the catch below and are reported as a
            // transport failure.
            socket = new Socket(host, port);
            // Recorded here because every later forward binds to this address.
            localAddress = socket.getLocalAddress().getHostAddress();
            
            // Establishes the SSH2Transport Layer
            transport = new SSH2Transport(socket, prefs, secureRandom);
            
            Trace.logInfo("StartSSH2", "buildTransportLayer() " +
            		"Created Transport Layer object");

            // set the SSH home directory
            String userHome = System.getProperty("user.home");
            // May show the license and home-directory dialogs before key exchange. It sets
            // homeDir, which verifyKnownSSH2Hosts relies on, and its return value is ignored.
            setSSHHomeDir( userHome );              
          
            // A cancel at this point returns true without booting the transport.
            if (client.statusDialog.checkCancelButton())
            {
            	return true;
            }

            // During key exchange, the server's host key is accepted only if verifyKnownSSH2Hosts
            // returns true; SSH2Exception or IOException from it is logged and rejects the key.
            transport.setEventHandler(new SSH2TransportEventAdapter()
            {
                public boolean kexAuthenticateHost(SSH2Transport transport,
                        SSH2Signature signature)
                {
                    try
                    {
                        return verifyKnownSSH2Hosts(signature);
                    }
                    catch (SSH2Exception failure)
                    {
                    	failure.printStackTrace();
                        Trace.logError("StartSSH2", "buildTransportLayer(): Error during host key exchange.", failure);
                    }
                    catch (IOException failure)
                    {
                    	failure.printStackTrace();
                        Trace.logError("StartSSH2", "buildTransportLayer(): Error during host key exchange.", failure);
                    }
                    return false;
                }
            });
            
            Trace.logInfo("StartSSH2", "buildTransportLayer() " +
            		"Starting Transport Layer");
            // boot() starts the transport, and waitForKEXComplete() blocks until key exchange
            // ends, so host key dialogs appear during that wait.
            transport.boot();
            
            Trace.logInfo("StartSSH2", "buildTransportLayer() " +
            		"Waiting for host key exchange");
            transport.waitForKEXComplete();

            // A disconnected transport, for example after a rejected host key, returns false
            // unless the cancel button was pressed, in which case it returns true.
            if (!transport.isConnected())
            {
            	if (!client.statusDialog.checkCancelButton()) {
            	
            		return false;
            	}
            	else {
            		return true;
            	}
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            
            // The cancel button also turns an exception into a true result; otherwise the status
            // becomes -1 and the exception message is kept for later display.
            if (client.statusDialog.checkCancelButton()){
            	return true;
            }
            
            connectionStatus = -1;
            
            Trace.logError("StartSSH2", "buildTransportLayer() " +
            		"Unable to build transport layer", exception);
            connectionStatusMessage = exception.getMessage();
            return false;
        }
        connectionStatus = 0;
        return true;
    }

    /**
     * Builds an authenticator for the current username, adding a publickey module ahead of the
     * password module when a key file is in use. On success it caches the credentials if enabled
     * and copies them to client.sshFrame.bj.
     */
    boolean buildAuthenticationLayer() {
                    	
        SSH2Authenticator auth = new SSH2Authenticator(username);
    
        if (useKeyFile) {
            try {
                
            	File keyFile = new File(privateKeyPath);
            	
            	boolean keyLoaded = false;

                if (keyFile.exists()) {
                	
                    client.statusDialog.setMessage(resources.getString(
                            "StartSSH2_KeyFile_found_"));
                    
                    // With the flag set, the key is never loaded, so the key-file failure path
                    // below always runs.
                    if (!__JDebug_buildAuthenticationLayer) {

                        SSH2KeyPairFile keyPair = new SSH2KeyPairFile();

                        // A wrong passphrase or unreadable key throws into the catch, which sets
                        // status -1 and returns false without setting keyFileFailed, so the caller
                        // shows try-again.
                        keyPair.load(privateKeyPath, passphrase);

                        // The signature algorithm comes from the key file; the private key signs
                        // the request and the public key is attached to the signature.
                        SSH2Signature signature = SSH2Signature.getInstance(keyPair.getAlgorithmName());
  
	                    signature.initSign(keyPair.getKeyPair().getPrivate());
	                    signature.setPublicKey(keyPair.getKeyPair().getPublic());
	                    auth.addModule("publickey", new SSH2AuthPublicKey(signature));
	                    keyLoaded = true;
                    }
                }
                // Reached when the key file is missing; keyFileFailed is set so the caller's retry
                // loop shows no second dialog.
                if (!keyLoaded) {
                	
                	String message = resources.getString("StartSSH2_Unable_to_login_keyFile");
                	
                	client.showStatusDialog(false);
                	
                	Message.show(frame,message);
                	keyFileFailed = true;
                	
                	return false;
                }
            }
	        catch (Exception e) {
	        	e.printStackTrace();
	            Trace.logError("StartSSH2", "buildAuthenticationLayer(): " +
	            		"Error getting KeyFile.", e);
	            connectionStatus = -1;
	            
	            return false;
	        }
        }
        
        // Added even when a key was loaded, so the password remains an alternative method.
        auth.addModule("password", new SSH2AuthPassword(password));

        userAuth = new SSH2UserAuth(transport, auth);
        
        // Requests the standard "ssh-connection" service; a refusal stores the permission-denied
        // text for buildSSH2Shell to show.
        if (userAuth.authenticateUser("ssh-connection") == false) {
        	
        	connectionStatusMessage = resources.getString("StartSSH2_Permission_denied");        	
       
        	return false;
        }
        
        // The values cached and copied are the client's credentials object, not this object's
        // username and password fields.
        if (client.cacheCredentials) {
        	Trace.logInfo("StartSSH2", "buildAuthenticationLayer() " +
	    			"Storing Cache Credentials");
        	
        	CachedCredentials.setCredentials(client.credentials);
        }
        if (client.sshFrame != null)
        {
        	client.sshFrame.bj.setUsername(client.credentials.getUsername());
        	client.sshFrame.bj.setPassword(client.credentials.getPassword());
        }
        
        return true;
    }

    /**
     * Needs transport and userAuth from the earlier stages. It opens one session and then
     * tunnelCount consecutive local forwards, counting each in client.openTunnels.
     */
    boolean buildConnectionLayer() {
        connection = new SSH2Connection(userAuth, transport);

        transport.setConnection(connection);
        
        session = connection.newSession();
        
        // If the session did not open, no forward is created.
        if (session.openStatus() != 1) {
        	
        	String message = resources.getString("StartSSH2_Failed_to_open");
        	client.showStatusDialog(false);
        	Message.show(frame,message);

            return false;
        }

        try
        {
        	connection.newLocalForward(localAddress, localPort, host,
                    remotePort);
        	client.openTunnels++;
        	// For example, localPort 8005, remotePort 3005 and tunnelCount 3 forward 8005 to 3005,
        	// 8006 to 3006 and 8007 to 3007, leaving the fields at 8007 and 3007.
        	for (int i = 1 ; i < tunnelCount ; i++)
        	{
        		localPort++;
        		remotePort++;
        		
        		connection.newLocalForward(localAddress, localPort, host,
                        remotePort);
        		client.openTunnels++;
        		// With the flag set, at most one forward is added after the first.
        		if (__JDebug) break;
        	}
        	
        	// A timeout of 0 makes socket reads wait indefinitely once the tunnels are up.
        	socket.setSoTimeout(0);
            return true;
        }
        catch (IOException ex)
        {
        	// A failing forward returns false; forwards opened before it stay open and stay
        	// counted.
        	ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Adds one forward from localAddress:localPort to host:remotePort on the existing connection.
     * The parameters shadow the fields, which stay unchanged. It returns the local port on
     * success, or 0 when the session is not open or the forward throws.
     */
    protected int createTunnel(int localPort, int remotePort){
    	
    	int port = 0;
    	    	
        if (session.openStatus() != 1) {
        	
        	String message = resources.getString("StartSSH2_Failed_to_open");
        	client.showStatusDialog(false);
        	Message.show(frame,message);

            return port;
        }

        try
        {
        	connection.newLocalForward(localAddress, localPort, host,
                    remotePort);
        	port = localPort;
        }
        catch (IOException ex)
        {
        	ex.printStackTrace();
        	String message = resources.getString("StartSSH2_Failed_to_open");
        	client.showStatusDialog(false);
        	Message.show(frame,message);
        }
    	return port;
    }
    
    /**
     * Removes the forward bound at localAddress:port, and does nothing before a connection exists.
     */
    protected void closeTunnel(int port){
      	if (localAddress != null && connection != null){
      		connection.deleteLocalForward(localAddress, port);
      	}
    }

    /**
     * On first use it seeds a new SecureRandom with 20 bytes read blocking from RandomSeed. On
     * later calls it reseeds with at most 20 bytes of available entropy; 96 available bits give 12
     * bytes, and 200 give 25, capped to 20. The pad seed is refreshed every time.
     */
    public void initSeedGenerator()
    {
        client.statusDialog.setMessage(resources
                .getString("StartSSH2_Generating_random"));
        
        RandomSeed randomSeed = randomSeed();                
        
        int bytes;
        
        if (secureRandom == null) {
        	byte[] seed = randomSeed.getBytesBlocking(20, false);
        	secureRandom = new SecureRandomAndPad(new SecureRandom(seed));
        	
        	// With the flag set, the first call also applies the reseed step.
        	if (__JDebug_initSeedGenerator) {
                bytes = randomSeed.getAvailableBits() / 8;
                secureRandom.setSeed(randomSeed.getBytesBlocking(bytes > 20 ? 20 : bytes));
        	}
        }
        else {
            bytes = randomSeed.getAvailableBits() / 8;
            secureRandom.setSeed(randomSeed.getBytesBlocking(bytes > 20 ? 20 : bytes));        	
        }
        
        secureRandom.setPadSeed(randomSeed.getBytes(20));
        
        client.statusDialog.setMessage(resources
                .getString("StartSSH2_Done_"));
    }

    /**
     * Read per instance when the object is constructed.
     */
    boolean __JDebug_initSeedGenerator = JDialogKeyPairGenerator.alternateFlow;    
    /**
     * Gets a new or previously started 'RandomSeed' object. It returns an
     * existing 'RandomSeed' instance that is being cached if not null. If no
     * 'RandomSeed' instance exists, the method creates a 'RandomSeed' instance
     * and returns the value.
     * 
     * @return the created 'RandomSeed' object
     */
    public static RandomSeed randomSeed() {
        // Created once and shared by all instances, so repeated connections reuse the same seed
        // source.
        if (cachedRandomSeed == null) {
            cachedRandomSeed = new RandomSeed("/dev/random",
                    "/dev/urandom");
        }
        return cachedRandomSeed; // RandomSeed object
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Data from the remote side arrives on the session's stdout; this requires a session to have
     * been opened.
     */
    public InputStream getInputStream() {
        return session.getStdOut();
    }

    /**
     * Data written here goes to the session's stdin.
     */
    public OutputStream getOutputStream() {
        return session.getStdIn();
    }

    public String promptLine(String prompt, boolean echo)
            throws SSH2UserCancelException {
        /* Return empty String */
        return new String("");
    }

    /**
     * The single element of the returned array is null.
     */
    public String[] promptMulti(String[] prompts, boolean[] echo)
            throws SSH2UserCancelException {
        /* Returns a single-element String array */
        return new String[1];
    }

    public String[] promptMultiFull(String name, String instruction,
            String[] prompts, boolean[] echo) throws SSH2UserCancelException {
        /* Returns a single-element String array */
        return new String[1];
    }

    /**
     * Always picks the first choice.
     */
    public int promptList(String prompt, String name, String[] choices)
            throws SSH2UserCancelException {
        /* Returns zero */
        return 0;
    }

    /**
     * Routed through alert, so reports share its empty-message filter.
     */
    public void report(String err) {

        alert(err);
    }

    /**
     * Null or empty messages are ignored; otherwise the status dialog is hidden first so the modal
     * message is not hidden behind it.
     */
    public void alert(String err) {
        if ((err != null) && (err.length() > 0)) {
        	
        	client.showStatusDialog(false);
        	
        	Message.show(frame,err);
        }
    }

    /**
     * Turns an IOException from the three-argument version into a false answer, with status -1 and
     * the exception message recorded.
     */
    public boolean askConfirmation(String prompt, boolean def) {
        try
        {
            return askConfirmation(prompt, true, def);
        }
        catch (IOException e)
        {
        	e.printStackTrace();
            connectionStatus = -1;
            connectionStatusMessage = e.getMessage();
        }
        return false;
    }

     /**
      * Ignores yesno and def. It returns true only when the dialog returns 0 and the flag is off.
      */
     public boolean askConfirmation(String prompt, boolean yesno, boolean def)
            throws IOException {
    	
    	client.showStatusDialog(false);
    	
    	if (Message.showReasonMessage(frame,resources.getString("StartSSH2_Host_Key_Validation"),prompt,0,3,true) == 0 && !__JDebug)
    		return true; // ok
    	else
    		return false; // not ok
    }

    /**
     * Always accepts, so setSSHHomeDir only stops when the license resource itself is missing.
     */
    public boolean licenseDialog(String title){
    	return true;
    }
    
    public boolean quietPrompts()
    {
        return  true;
    }

    public String promptLine(String prompt, String def) throws IOException
    {
        return "";
    }

	public String promptPassword(String prompt) throws IOException
	{
		return "";
	}
    
	/**
	 * Always false, so the verbose-only reports in this class are never shown.
	 */
	public boolean isVerbose()
	{
	    return false;
	}

	/**
	 * Compares the server key against a stored "fingerprint" property, falling back to the
	 * "fingerprint.<host>.<port>" key. A match returns true; a mismatch under strict checking
	 * returns false; otherwise the operator is asked. An accepted fingerprint (JOptionPane YES and
	 * OK are both 0) is stored under both keys.
	 */
	public boolean fingerprintMatch(SSH2Signature signature)
	{
	    String keyFingerprint = properties.getProperty("fingerprint"); // default

	    if (keyFingerprint == null)       
	        keyFingerprint = properties.getProperty("fingerprint." + host + "." + port); // host:port specific fingerprint

	    byte[] keyBlob = null;
	    try
	    {
	        keyBlob = signature.getPublicKeyBlob();
	    }
	    catch (SSH2SignatureException ssex)
	    {
	    	ssex.printStackTrace();
	        alert(ssex.toString());
	        return false;
	    }

	    // calculate MD5 fingerprint
	    String fingerprint = SSH2KeyFingerprint.md5Hex(keyBlob);
	    
	    int choice = 0;

	    // compare fingerprints
	    if (keyFingerprint != null)
	    {
	        if (SSH2HostKeyVerifier.compareFingerprints(keyFingerprint, signature) == true)
	            return true;

	        if (strictHostKeyCheck()) return false;

	        // ask user to confirm using the new fingerprint
	        choice = JOptionPane.showConfirmDialog(frame, resources.getString("StartSSH2_WARNING") +
	                "'" + fingerprint + "'", resources.getString("StartSSH2_Host_ID_Check"),
	                JOptionPane.YES_NO_OPTION);
	    }

	    // With no stored fingerprint, or with the flag set, the accept-new-key prompt is shown,
	    // and its answer replaces any earlier choice.
	    if (keyFingerprint == null || __JDebug) // first time we see this host
	    {
	        // ask user to confirm using this new fingerprint
	        choice = JOptionPane.showConfirmDialog(frame, MessageFormat
	                .format(resources.getString("StartSSH2_Accept_key_"),
	                        new Object[] { fingerprint })
	                + host + "?", resources.getString("StartSSH2_Host_ID_Check"),
	                JOptionPane.YES_NO_OPTION);
	    }

	    if (choice == JOptionPane.OK_OPTION)
	    {
	        // update fingerprint (default for this host)
	        setProperty("fingerprint", fingerprint);

	        // add specific host key fingerprint for next time
	        setProperty("fingerprint." + host + "." + port, fingerprint);

	        return true;
	    }

	    return false;
	}

	/**
	 * Both accessors need buildProperties to have run, because properties is null until then.
	 */
	public void setProperty(String name, String value)
	{
	    properties.put(name, value);
	}

	public String getProperty(String name)
	{
	    return properties.getProperty(name);
	}

	/**
	 * A missing property gives false, since Boolean.valueOf(null) is false.
	 */
	boolean strictHostKeyCheck()
	{
	    return Boolean.valueOf(getProperty("strict-hostid")).booleanValue();
	}

	/**
	 * Sets homeDir to the user's home plus the product name, creating the directory after license
	 * and confirmation dialogs. An empty input returns true with homeDir unchanged, and a missing
	 * license resource returns false.
	 */
	public boolean setSSHHomeDir(String homeDir)
	{
		if (homeDir == null || homeDir.trim().length() == 0) {
			return true;
		}
		
		if (homeDir != null && !homeDir.endsWith(File.separator)) {
			homeDir += File.separator;
		}
		
		// Spaces in the product name become underscores except on Windows. For example, home
		// /home/u with product "My App" on Linux gives /home/u/My_App/.
		String osName = System.getProperty("os.name");
		String title = client.getProductName();
		if (osName.indexOf("Win") == -1) {
			title = title.replaceAll(" ", "_");
		}
		
	    this.homeDir = homeDir;
	    this.homeDir += title + File.separator;

	    try
	    {
	        // The trailing separator is removed before the path is checked as a directory.
	        File temp = new File(this.homeDir.substring(0, this.homeDir.length()-1));
	        	        
	        if (!temp.exists()){
        	    ByteArrayOutputStream license = readResource("/defaults/license.txt");
			    if (null == license || !licenseDialog(license.toString())){
			    	return false;
			    }
			    
	            if (askConfirmation(MessageFormat.format(resources
	                    .getString("StartSSH2_HOME_DIRECTORY_DOES_NOT_EXIST"),
	                    new Object[] { this.homeDir }), true)){
	            	//create home dir
	            	try{
	            		temp.mkdir();
	            	}            		
	            	catch (Throwable t){
	            		t.printStackTrace();
	            		alert(resources
                                .getString("StartSSH2_COULD_NOT_CREATE_HOME_DIRECTORY"));
	            		this.homeDir = null;
	            		if (__JDebug) {
	            			report(resources
	            					.getString("StartSSH2_NO_HOME_DIRECTORY"));
	            			this.homeDir = null;
	            		}
	            	}
	            }else{
	                 // If the operator declines to create the directory, homeDir becomes null,
	                 // which makes verifyKnownSSH2Hosts ask whether to continue without stored
	                 // host keys.
	                 report(resources
                                .getString("StartSSH2_NO_HOME_DIRECTORY"));
                     this.homeDir = null;
	            }
	        }
	    }
	    catch (Throwable t)
	    {
	    	t.printStackTrace();
	    	if (isVerbose()) {
	    	    report(resources
	                    .getString("StartSSH2_CANT_ACCESS_LOCAL_FILE_SYSTEM"));
	    	}
	    	// Any other failure while checking or creating the directory leaves homeDir null, yet
	    	// the method still returns true.
	    	this.homeDir = null;
	    }	
	    return true;
	}	

	/**
	 * Implemented the MindBright verifyKnownSSH2Hosts code in order to process
	 * the some host property variable addressed in StartSSH2
	 * 
	 */
	public boolean verifyKnownSSH2Hosts(SSH2Signature signature)
		        throws IOException, SSH2Exception
		{
		Trace.logInfo("StartSSH2", "verifyKnownSSH2Hosts signature="+signature);
		
		String hostFile = null;
		File hostid = null;
		boolean strict = strictHostKeyCheck();
		
		// With no home directory and no strict checking, the operator chooses between accepting
		// the key unchecked and closing the connection.
		if (!strict && homeDir == null && !client.cancelled) {
	        if (isVerbose())
	            report(resources.getString("StartSSH2_File_operations_disabled"));
	        if (askConfirmation(resources
	                .getString("StartSSH2_NO_HOSTKEYS_DIRECTORY"), false)) return true;
	        closeRequested = true;
	        return false;
	    }
		
		// Host keys live in a "hostkeys" directory under homeDir, which is offered for creation
		// below when missing.
		hostFile = homeDir + "hostkeys";
		
		hostid = new File(hostFile);
		
		 // the hostkeys directory doesn't exist so ask the user if they want to
		 // create it
		
        if (!strict && !hostid.exists() && !client.cancelled)
        {
            if (askConfirmation(MessageFormat.format(resources
                    .getString("StartSSH2_KNOWN_HOST_DIRECTORY_NOT_FOUND"),
                    new Object[] { hostFile }), true))
            {
            	try
                {
                    hostid.mkdir();
                }
                catch (Throwable t) {
                	t.printStackTrace();
                	alert(resources
                            .getString("StartSSH2_COULD_NOT_CREATE_KNOWN_HOST"));
                }
           }
        }
                
        // still no hostkeys directory: ask whether to go on without it

        if (!strict && !client.cancelled && (!hostid.exists() || !hostid.isDirectory()))
        {
            if (askConfirmation(resources
                    .getString("StartSSH2_NO_HOSTKEYS_DIRECTORY"), false)) return true;
            else {
            	closeRequested = true;
            	return false;
            }
        }

        String hostKeysDir = hostFile;
        
        // Each server gets its own file: for a server property value h, the path is
        // hostkeys/key_h.pub.
        hostFile += File.separator + "key_" + getProperty("server")
                + ".pub";
        
        hostid = new File(hostFile);
        
        // not found ask does the operator want to save this so the next time they connect we know the host
        
        if (!hostid.exists() && !client.cancelled)
        {
        	if (strict)
            {
                strictHostFailed();
                return false;
            }
        	
            if (new File(hostKeysDir).exists() && !askSaveKeyConfirmation(hostFile))
            {
                return true;
            }
        }
        else // The hostkey ssh2 server key was found
        {
        	// A stored key equal to the offered one is accepted. A different key needs the
        	// operator's consent to replace it, otherwise the connection closes; an unreadable
        	// file triggers the same replace question.
        	try
            {
                SSH2PublicKeyFile knownPublicKey = new SSH2PublicKeyFile();
                knownPublicKey.load(hostFile);

                if (knownPublicKey.sameAs(signature.getPublicKey())) return true;
                    
                if (!askChangeKeyConfirmation())
                {
                	closeRequested = true;                	
                	return false;
                }

                hostid.delete();
            }
            catch (Throwable t)
            {
            	t.printStackTrace();
                alert(resources
                        .getString("StartSSH2_Unable_to_parse_hostkey"));
                
                if (!askConfirmation(resources
                        .getString("StartSSH2_Do_you_want_to_replace"), false)){
                	closeRequested = true;
                	return false;
                }
            }
        }

        // The offered key is saved, with a comment naming the server, the username from properties
        // and the current time, so later connections find it.
        String authTo = getProperty("username");
        
        SSH2PublicKeyFile serverKey = new SSH2PublicKeyFile(signature.getPublicKey(),
                authTo, "\"host key for " + getProperty("server")
                        + ", accepted by " + authTo + " " + new Date() + "\"");

        serverKey.store(hostFile);
        
        return true;
	}
	
	
	/**
	 * Returns false without asking once the client is cancelled; otherwise it shows the host key
	 * warning, then asks with a default of false.
	 */
	boolean askChangeKeyConfirmation()
    {
		if (!client.cancelled) {
	        alert(resources.getString("StartSSH2_WARNING_HOST_KEY"));
	        return askConfirmation(
	                resources.getString("StartSSH2_Do_you_want_to_replace"), false);
		}
		else {
			return false;
		}
    }

    /**
     * Returns true without asking once the client is cancelled; otherwise it returns false only
     * when the operator declines to add the host.
     */
    boolean askSaveKeyConfirmation(String hostFile)
    {
    	if (!client.cancelled) {
			if (isVerbose())
			{
			    report(MessageFormat.format(
			    		resources.getString("StartSSH2_Host_key_not_found"),
			            new Object[] { hostFile }));
			}
			
			if (!askConfirmation(
			        resources.getString("StartSSH2_ADD_THIS_HOST"), true))
			{
			    return false;
			}
    	}
        return true;
    }

    void strictHostFailed()
    {
        report(resources.getString("StartSSH2_Strict_Host_Key"));
    }
    
    /**
     * Copies a classpath resource byte by byte into a buffer. It returns null when the resource is
     * missing, and returns the bytes read so far if reading fails. With the flag set, it stops
     * after one byte.
     */
    public ByteArrayOutputStream readResource(String resource){
    	
        InputStream in = this.getClass().getResourceAsStream(resource);
        
        ByteArrayOutputStream bytes = null;
        
        if (in != null){
        	
        	bytes = new ByteArrayOutputStream(50000);
        	
        	int i = 0;
        	
        	try{
        		while ((i = in.read()) >= 0){
        			bytes.write(i);
        			if(__JDebug_readResource) break;
        		}            		
        	}
        	catch (IOException e){
        		e.printStackTrace();
        		Trace.logError("StartSSH2", "ERROR reading resource " + resource + " : ", e);
        	}
        }
        return bytes;
    }    	
	
	/**
	 * Constructs an instance with fixed arguments and a null frame and client, then runs
	 * buildSSH2Connection, printing any exception.
	 */
	public static void main(String[] args) {

        StartSSH2 ssh2StartLocal = null;

        
        try {
            ssh2StartLocal = new StartSSH2(null, null,"172.26.12.153", 22,
                "Admin", "password", "sample_key", "sample_phrase",3005, 8005, 4);
            ssh2StartLocal.buildSSH2Connection();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Per-instance copies of the flag, read when the object is constructed.
	 */
	boolean __JDebug_buildAuthenticationLayer = JDialogKeyPairGenerator.alternateFlow;
	boolean __JDebug_readResource = JDialogKeyPairGenerator.alternateFlow;	
}
