package com.valtarex.ssh2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.telnet.TelnetSessionPropertiesTerminal;
import com.valtarex.telnet.VideoTerminal;
import com.mindbright.ssh2.SSH2SessionChannel;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Owns one console session. The Tx thread copies terminal input to the SSH channel, the Rx thread
 * decodes incoming bytes, and this thread tracks the terminal size. Methods here that write to
 * the session, through the socket or else the channel, synchronize on its stream, so each Telnet
 * sequence goes out whole and does not interleave with replies from the Rx thread.
 */
public class ThreadSSH extends ThreadContinuous
{
	/**
	 * Contains a reference to the TCP Connection that this consoles is using
	 */
	Socket socket = null;

	/**
	 * Contains a reference to the Videon Terminal that this console is using
	 */
	VideoTerminal terminal = null;
	/**
	 * Contains a reference to the Thread that manage's the console TX traffic
	 */
	ThreadTx txThread;

	/**
	 * Contains a reference to the Thread that manage's the console RX traffic
	 */
	ThreadRx rxThread;

	/**
	 * Contains the data to be displayed to the end user thread
	 */
	ByteArrayOutputStream displayBuffer = new ByteArrayOutputStream();

	/**
	 * Contains a temporary oub-stream for adding data received into the console
	 * to buld the proper online equence to construct Telnet commands
	 */
	ByteArrayOutputStream commandBuffer = new ByteArrayOutputStream();

	/**
	 * Contains the current state of the protocol: 1 for plain data,
	 * 2 while a Telnet command is being decoded
	 */
	int state = 1;

	/**
	 * Contains values indicating if NAWS is currently enabled
	 */
	boolean nawsEnabled = false;

	/**
	 * Contains the current size of the terminal to transmit
	 * when NAWS is needed
	 */
	Dimension terminalSize;

	/**
	 * Contains values indicating if TERMINAL-TYPEis currently enabled
	 */
	boolean terminalTypeEnabled = false;

	/**
	 * Contains the TERMINAL-TYPE to transmit when needed
	 */
	String terminalId = "";

	/**
	 * Tells the ThreadSSH that the connection has been lost
	 */
	boolean connectionLost = false;

	// SSH
	SSH2SessionChannel channel;

	/**
	 * @param socket
	 * @param terminal
	 */
	public ThreadSSH(Socket socket, VideoTerminal terminal)
	{
		super(1000L);

		// save the Terminal reference for later
		this.terminal = terminal;

		// Size and terminal ID are read once here; only the size is refreshed later, by
		// performTask.
		TelnetSessionPropertiesTerminal telnetSessionPropertiesTerminal = this.terminal.getTelnetSessionPropertiesTerminal();

		// Get the current Terminal Size
		terminalSize = telnetSessionPropertiesTerminal.getTerminalSize();

		// Determine which, if any, of the Teriminal-Types we should respond to
		terminalId = telnetSessionPropertiesTerminal.getTerminalID();

		// store the connection for later
		this.socket = socket;

		// create/Start the transmit Thread
		Trace.logInfo("ThreadSSH", "Creating and starting Tx Thread");
		// The threads are started last, so terminal, socket and the negotiated values are already
		// set when they first run.
		this.txThread = new ThreadTx(this);
		this.txThread.setName("SSH TX Thread");
		this.txThread.start();

		// create and start the receive thread
		Trace.logInfo("ThreadSSH", "Creating and starting Rx Thread");
		rxThread = new ThreadRx(this);
		rxThread.setName("SSH RX Thread");
		rxThread.start();

	}

	public ThreadSSH(Socket socket, VideoTerminal terminal, SSH2SessionChannel channel)
	{
		super(1000L);
		// channel is assigned before the threads start because ThreadRx reads owner.channel on its
		// first pass and ThreadTx on its first write. This constructor leaves socket null, so
		// cleanup takes the no-connection branch.
		this.channel = channel;

		// save the Terminal reference for later
		this.terminal = terminal;

		TelnetSessionPropertiesTerminal telnetSessionPropertiesTerminal = this.terminal.getTelnetSessionPropertiesTerminal();

		// Get the current Terminal Size
		terminalSize = telnetSessionPropertiesTerminal.getTerminalSize();

		// Determine which, if any, of the Teriminal-Types we should respond to
		terminalId = telnetSessionPropertiesTerminal.getTerminalID();

		// create/Start the transmit Thread
		Trace.logInfo("ThreadSSH", "Creating and starting Tx Thread");
		this.txThread = new ThreadTx(this);
		this.txThread.setName("SSH TX Thread");
		this.txThread.start();

		// create and start the receive thread
		Trace.logInfo("ThreadSSH", "Creating and starting Rx Thread");
		rxThread = new ThreadRx(this);
		rxThread.setName("SSH RX Thread");
		rxThread.start();
	}



	/* (non-Javadoc)
	 * @see ThreadContinuous#performTask()
	 */
	protected void performTask()
	{
		// A new size is stored and sent at once; sendNaws sends nothing while NAWS is not agreed.
		Dimension currentSize = this.terminal.getTelnetSessionPropertiesTerminal().getTerminalSize();

		if (!currentSize.equals(terminalSize))
		{
			this.terminalSize = currentSize;
			sendNaws();
		}
	}

	/* (non-Javadoc)
	 * @see ThreadContinuous#cleanup()
	 */
	protected void cleanup()
	{
		try
		{
			Trace.logInfo("ThreadSSH", "Thread Cleanup");
			// Kill off the transmit thread
			Trace.logInfo("ThreadSSH", "Stopping Transmit Thread");
			// The steps run in order inside one try. If any of them throws, the exception is
			// printed and the later steps are skipped, so a failing close leaves the receive
			// thread unstopped.
			this.txThread.stopThreadAndWait(8000L);

			// kill off the tcp connection
			if (this.socket != null)
			{
				Trace.logInfo("ThreadSSH", "Closing TCP connection");
				this.socket.close();
				Trace.logInfo("ThreadSSH", "TCP connection closed");
			}
			else
			{
				Trace.logInfo("ThreadSSH", "No TCP connection to close");
				this.socket = null;
			}

			// kill off the Receive Thread
			Trace.logInfo("ThreadSSH", "Stopping Receive Thread");
			rxThread.stopThreadAndWait(8000L);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * @return the stream that carries the session: the socket's, or the channel's when the
	 * session was built without a socket
	 */
	OutputStream getOutputStream() throws IOException
	{
		return (this.socket != null) ? this.socket.getOutputStream() : this.channel.getStdIn();
	}

	/**
	 * @return indicator weather the connection ended by means other than user intervention
	 */
	public boolean wasConnectionLost()
	{
		return (this.connectionLost);
	}

	/**
	 * Adds data to the outbound transmission buffer to
	 * complete the NAWS subnegotiation to set the size
	 * of the current console window
	 */
	void sendNaws()
	{
		// NAWS goes out only after the peer has agreed to it with DO or WILL NAWS, which ThreadRx
		// handles.
		if (!nawsEnabled)
		{
			return;
		}

		try
		{
			Trace.logInfo("ThreadSSH", "Send NAWS SB " + terminalSize.width + " " + terminalSize.height + " IAC SE");
				
			// The whole sequence is built in memory first so it is written with a single call.
			// Example for 80 x 24: FF FA 1F 00 50 00 18 FF F0, nine bytes. writeShort puts the
			// high byte first and keeps only the low 16 bits.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			// Start the subnegotiation (IAC SB)
			out.writeByte(255);
			out.writeByte(250);

			// with the subnegotioation type (NAWS)
			out.writeByte(31);

			// then send the width of the window
			out.writeShort(terminalSize.width);

			// then section should be the High order of the window
			out.writeShort(terminalSize.height);

			// then finally close the subnegotiation (IAC SE)
			out.writeByte(255);
			out.writeByte(240);

			synchronized (getOutputStream())
			{
				byte[] data = bytes.toByteArray();

				getOutputStream().write(data);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Trace.logError("ThreadSSH", "*** Exception sending NAWS Subnegotiation");
		}
	}

	public void sendBreak()
	{
		try
		{

			Trace.logInfo("ThreadSSH", "IAC Break Issued ");
			// This is sent whenever it is called, whatever options were negotiated: two bytes, FF
			// F3.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			// Send the IAC BREAK command
			out.writeByte(255);
			out.writeByte(243);

			synchronized (getOutputStream())
			{
				byte[] data = bytes.toByteArray();

				getOutputStream().write(data);

			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Trace.logError("ThreadSSH", "*** Exception sending IAC Break");
		}
	}

	/**
	 * Adds data to the outbound transmission buffer to
	 * complete the TERMINAL-TYPE subnegotiation to send
	 * the terminal type associated with the current window
	 */
	void sendTerminalType()
	{

		// terminalTypeEnabled becomes true only when terminalId is non-empty, so an empty ID is
		// never sent.
		if (!terminalTypeEnabled)
		{
			return;
		}

		try
		{
			Trace.logInfo("ThreadSSH", "Send TERMINAL-TYPE Subnegotiation");
			// writeBytes keeps only the low byte of each char. Example for "VT100": FF FA 18 00 56
			// 54 31 30 30 FF F0, eleven bytes.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			// Start the subnegotiation (IAC SB)
			out.writeByte(255);
			out.writeByte(250);

			// with the subnegotioation type (TERMINAL-TYPE)
			out.writeByte(24);

			// send the IS command
			out.writeByte(0);

			// then send the Terminal-Id
			out.writeBytes(terminalId);

			// then finally close the subnegotiation (IAC SE)
			out.writeByte(255);
			out.writeByte(240);

			synchronized (getOutputStream())
			{
				byte[] data = bytes.toByteArray();
				getOutputStream().write(data);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Trace.logError("ThreadSSH", "*** Exception sending TERMINAL-TYPE Subnegotiation");
		}
	}
}
