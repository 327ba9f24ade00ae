package com.valtarex.ssh2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;

/**
 * This class is used to receive the incoming traffic from
 * the refernced console
 */
class ThreadRx extends ThreadContinuous
{
	/**
	 * reference to the Owning ThreadSSH instance
	 */
	private final ThreadSSH owner;

	/**
	 * The decoder state (state and commandBuffer) lives in the owner, so a Telnet sequence split
	 * across two reads resumes where it stopped.
	 */
	ThreadRx(ThreadSSH owner)
	{
		super(10L);

		// Save the onwer for later user
		this.owner = owner;


		// and let the world know we have started
		Trace.logInfo("ThreadSSH", "Rx Thread Started");
	}

	/**
	 * One pass reads whatever the channel holds, decodes it and hands the display bytes to the
	 * terminal. Once any thread sets connectionLost, every later pass returns at once.
	 */
	protected void performTask()
	{
		// If the connection has already been lost and we have
		// fired that event then exit the thread
		if (this.owner.connectionLost)
		{
			return;
		}

		InputStream socketInputStream = null;

		// ensure we are connected and ready (status 1 means the channel is open)
		if (this.owner.channel.openStatus() == 1)
		{
			try
			{
				socketInputStream = this.owner.channel.getStdOut();
								    
                // Allocate a buffer sized to hold the number of understood bytes available
                int availableBytes = socketInputStream.available();

                // A zero-length read returns 0 immediately; asking for one byte makes the read
                // wait for data instead.
                if (availableBytes == 0)
                {
                    // read at least one byte, waiting until data arrives
                    availableBytes = 1;
                }                

                byte[] receiveBuffer = new byte[availableBytes];

                int bytesReceived = 0;

                try
                {
                    // An exception here sets connectionLost but leaves bytesReceived at 0. This
                    // pass then ends with the no-data trace and the next pass returns early; the
                    // thread itself is not stopped here.
                    bytesReceived = socketInputStream.read(receiveBuffer);
                }
                catch (IOException e) 
                { 
                    this.owner.connectionLost = true;
                    e.printStackTrace();
                }
                  
                // -1 is end of stream. The thread stops itself here rather than waiting for
                // cleanup in ThreadSSH.
                if (bytesReceived == -1)
                {
                    // the end of the Stream has been reach, thefore we have lost our connected and
                    // shall exit the thread
                    Trace.logInfo("ThreadSSH", "Rx Thread read END OF STREAM");
                    this.owner.connectionLost = true;
                    this.stopThread();
                    return;
                }

				if (bytesReceived > 0)
				{
					int receiveBufferIndex = 0;

					// let's process them
					while (receiveBufferIndex < bytesReceived)
					{
						// State 1 passes bytes to the display. A 255 (IAC) is dropped and switches
						// to state 2, where every following byte goes to decodeTelnetCommand until
						// that method sets the state back to 1.
						switch (this.owner.state)
						{
						// This is the standard send data state, check to see that the current byte is an IAC Byte
							case 1 :
								// We have an IAC, so switch to the command state
								if (receiveBuffer[receiveBufferIndex] == (byte) 255)
								{
									this.owner.state = 2;
								}
								else
								{
									this.owner.displayBuffer.write(receiveBuffer[receiveBufferIndex]);
								}

								break;

							// This is the Telnet COMMAND state, so continually interpret them until we have
							// cause to return to the default PLAIN_TEXT_STATE
							case 2 :
								this.decodeTelnetCommand(receiveBuffer[receiveBufferIndex]);
								break;
						}

						receiveBufferIndex++;
					}

					// Now that all the bytes are processed, we write out just the
					// display portion and marshall that data off the ombe display after
					// this is done
					byte[] displayBytes = this.owner.displayBuffer.toByteArray();
					// Display bytes are written once per read, after the whole buffer is decoded,
					// and the buffer is then reset so no byte is shown twice. A read made only of
					// command bytes still writes an empty array.
					this.owner.terminal.write(displayBytes);
					
					this.owner.displayBuffer.reset();
					
				}
				else
				{
					Trace.logInfo("ThreadSSH", "Rx Thread read NO DATA " + bytesReceived);
				}
			}
			catch (SocketException ex)
			{
				// we break out of the read statement since there is no more data to read,
				// or we are not ready for it
				Trace.logInfo("ThreadSSH", "*** Rx Thread Socket Exception:" + ex.getMessage());
				this.owner.connectionLost = true;
				ex.printStackTrace();
			}
			catch (InterruptedIOException ex)
			{
				// we break out of the read statement since there is no more data to read,
				// or we are not ready for it
				Trace.logInfo("ThreadSSH", "*** Rx Thread InterruptedIOException:" + ex.getMessage());
				this.owner.connectionLost = true;
				ex.printStackTrace();
			}
			catch (IOException ex)
			{
				// we break out of the read statement since there is no more data to read,
				// or we are not ready for it
				Trace.logInfo("ThreadSSH", "*** Rx Thread IO Exception::" + ex.getMessage());
				this.owner.connectionLost = true;
				ex.printStackTrace();
			}
			catch (Exception e)
			{
				// we break out of the read statement since there is no more data to read,
				// or we are not ready for it
				this.owner.connectionLost = true;

				// print a stack trace
				e.printStackTrace();

				Trace.logError("ThreadSSH", "*** Rx Thread Error Exception:" + e.getMessage());
				Trace.logError("ThreadSSH", "*** Rx Thread Error Exception:" + e.toString());
			}
		}
		else
		{
			// we have lost the connection, go to a dead state
			this.owner.connectionLost = true;
			
			// Kill ourselves, this will allow external threads to tell what is going on
			// without having to do so on the timing of a read
			this.stopThread();
		}
	}

	protected void cleanup()
	{
		try
		{
			Trace.logInfo("ThreadSSH", "Rx Thread Cleanup");
		}
		catch (Exception e)
		{
			// Display stack trace
			e.printStackTrace();
		}
	}

	/**
	 * Collects the bytes that follow an IAC in commandBuffer; command[0] is the verb and decides
	 * when the sequence is complete. Example: IAC DO NAWS arrives as 255 253 31. The 255 only
	 * switched the state, so command ends as {253, 31}.
	 */
	private void decodeTelnetCommand(byte decodeInput)
	{
		// write the byte into our receive buffer for later processing
		this.owner.commandBuffer.write(decodeInput);

		// the we build a new byte array
		byte[] command = this.owner.commandBuffer.toByteArray();

		// Now that we have a command byte, decode it to see if it is a command
		switch (command[0] & 0xFF)
		{
		    // IAC IAC stands for a literal 255 data byte, which goes to the display and ends the
		    // command.
		    case 255 : // IAC
			// an escaped IAC is a literal 0xFF data byte, so display it
			this.owner.displayBuffer.write(decodeInput);

			// just reset the command buffer
			this.owner.commandBuffer.reset();

			// Go back to plain vanilla
			this.owner.state = 1;
			break;

		    // WILL, WONT, DO and DONT each need one option byte. While only the verb is buffered,
		    // the handlers do nothing and wait for the next byte.
		    case 251 : // WILL
			this.processWillCommand(command);
			break;

		    case 252 : // WONT
			this.processWontCommand(command);
			break;

		    case 253 : // DO
			this.processDoCommand(command);
			break;

		    case 254 : // DONT
			this.processDontCommand(command);
			break;

		    // SB keeps collecting bytes until the buffer ends with IAC SE.
		    case 250 : // SB
			this.processSubNegotiation(command);
			break;

		    // Any other verb is treated as a complete two-byte command and dropped. command.length
		    // is always 1 here because the buffer is reset at the end of each command.
		    default :
			// we have just a command sequence that we may't recognized
			// yet. So to prevent an endless loop lets just pop out
			// This also will prevent it from just holding onto the data
			// forever, and assume that subsequent single byte commands will
			// work
			if (command.length == 1)
			{
				// write a trace indicating it
				Trace.logInfo("ThreadSSH", "Rcvd Telnet Command " + (command[0] & 0xFF));

				// just reset the command buffer
				this.owner.commandBuffer.reset();

				// Go back to plain vanilla
				this.owner.state = 1;
			}
			break;
		}
	}

	/**
	 * Handles processing of the SB Telnet subnegotiation
	 * @param command
	 */
	private void processSubNegotiation(byte[] command)
	{
		// Buffer layout: SB, option, parameters, IAC, SE. The smallest complete one is the
		// TERMINAL-TYPE SEND request {250, 24, 1, 255, 240}, which is why a buffer of fewer than 5
		// bytes cannot be complete. Index 2 is the first parameter byte.
		int firstParameterIndex = 2;

		// we must have a buffer of at least 5 bytes before it can be complete
		if (command.length >= 5)
		{
			// make sure we have a complete subnegotiation buffer, ending with IAC SE
			if (((command[command.length - 2] & 0xFF) == 255) && ((command[command.length - 1] & 0xFF) == 240))
			{
				Trace.logInfo("ThreadSSH", "Rcvd Full SUBNEGOTIATION");

				// command[1] is a signed byte. The option codes matched here are below 128, so the
				// sign does not affect them.
				switch (command[1])
				{
					// A NAWS subnegotiation from the peer is only logged; the local size is never
					// changed by it.
					case 31 : // NAWS
						Trace.logInfo("ThreadSSH", "Rcvd SUBNEGOTIATION NAWS");
						break;

					case 24 : // TERMINAL-TYPE
						Trace.logInfo("ThreadSSH", "Rcvd SUBNEGOTIATION TERMINAL_TYPE");
						// 1 is the SEND request
						if (command[firstParameterIndex] == 1)
						{
							// sendTerminalType sends only if a WILL or DO TERMINAL-TYPE was
							// accepted earlier; otherwise it returns without sending.
							this.owner.sendTerminalType();
						}
						break;

					default :
						Trace.logInfo("ThreadSSH", "Rcvd SUBNEGOTIATION " + command[1]);
						break;
				}

				// now that we have processed the command
				this.owner.commandBuffer.reset();

				// Go back to plain vanilla
				this.owner.state = 1;
			}
		}
	}

	/**
	 * Handles processing of the WILL Telnet Command
	 * @param command
	 */
	private void processWillCommand(byte[] command)
	{
		// The peer offers an option. ECHO, SUPPRESS-GO-AHEAD and NAWS are always accepted, and
		// TERMINAL-TYPE only with a non-empty terminalId. Each accepting case returns, so the DONT
		// at the end is skipped. Every other option, listed or not, falls through to DONT. sendDo
		// and sendDont both reset the command buffer and the state.
		if (command.length == 2)
		{
			switch (command[1] & 0xFF)
			{
				case 0 :
					Trace.logInfo("ThreadSSH", "Rcvd WILL TRANSMIT-BINARY");
					break;

				case 1 :
					Trace.logInfo("ThreadSSH", "Rcvd WILL ECHO");
					this.sendDo(command[1]);
					return;

				case 3 :
					Trace.logInfo("ThreadSSH", "Rcvd WILL SUPPRESS-GO-AHEAD");
					this.sendDo(command[1]);
					return;

				case 5 :
					Trace.logInfo("ThreadSSH", "Rcvd WILL STATUS");
					break;

				case 33 :
					Trace.logInfo("ThreadSSH", "Rcvd WILL TOGGLE-FLOW-CONTROL");
					break;

				case 35 :
					Trace.logInfo("ThreadSSH", "Rcvd WILL X-DISPLAY-LOCATION");
					break;

				case 32 :
					Trace.logInfo("ThreadSSH", "Rcvd WILL TERMINAL-SPEED");
					break;

				case 24 :
					Trace.logInfo("ThreadSSH", "Rcvd WILL TERMINAL-TYPE");

					// if we have a valid terminal ID, then send the do, otherwise send the
					// don't
					if (this.owner.terminalId.length() != 0)
					{
						this.owner.terminalTypeEnabled = true;
						this.sendDo(command[1]);
						return;
					}

					this.owner.terminalTypeEnabled = false;
					break;

				case 31 :
					Trace.logInfo("ThreadSSH", "Rcvd WILL NAWS");
					// nawsEnabled must be true before sendNaws is called, because sendNaws returns
					// early otherwise. The DO goes out before the size.
					this.owner.nawsEnabled = true;
					this.sendDo(command[1]);
					this.owner.sendNaws();
					return;

				case 36 :
					Trace.logInfo("ThreadSSH", "Rcvd WILL ENVIRONMENT OPTION");
					break;

				case 37 :
					Trace.logInfo("ThreadSSH", "Rcvd WILL AUTHENTICATION");
					break;

				// This is where we have to process Extended Options, such as NAME-SERVICE, and
				// a newer environment and so forth
				default :
					Trace.logInfo("ThreadSSH", "Rcvd WILL UNKNOWN OPTION(" + Byte.toString(command[1]) + ")");
					break;
			}

			// refuse the Command, with a DONT
			this.sendDont(command[1]);
		}
	}

	/**
	 * Handles processing of the DO Telnet Command
	 * @param command
	 */
	private void processDoCommand(byte[] command)
	{
		// The peer asks us to use an option. Only NAWS, and TERMINAL-TYPE with a non-empty
		// terminalId, get WILL; everything else, including ECHO and TRANSMIT-BINARY, gets WONT.
		if (command.length == 2)
		{
			switch (command[1] & 0xFF)
			{
				case 0 :
					Trace.logInfo("ThreadSSH", "Rcvd DO TRANSMIT-BINARY");
					break;

				case 1 :
					Trace.logInfo("ThreadSSH", "Rcvd DO ECHO");
					break;

				case 3 :
					Trace.logInfo("ThreadSSH", "Rcvd DO SUPRESS-GO-AHEAD");
					break;

				case 5 :
					Trace.logInfo("ThreadSSH", "Rcvd DO STATUS");
					break;

				case 33 :
					Trace.logInfo("ThreadSSH", "Rcvd DO TOGGLE-FLOW-CONTROL");
					break;

				case 35 :
					Trace.logInfo("ThreadSSH", "Rcvd DO X-DISPLAY-LOCATION");
					break;

				case 32 :
					Trace.logInfo("ThreadSSH", "Rcvd DO TERMINAL-SPEED");
					break;

				case 24 :
					Trace.logInfo("ThreadSSH", "Rcvd DO TERMINAL-TYPE");

					// if we have a valid terminal ID, then send the will, otherwise send the
					// wont
					if (this.owner.terminalId.length() != 0)
					{
						this.owner.terminalTypeEnabled = true;
						this.sendWill(command[1]);
						return;
					}

					this.owner.terminalTypeEnabled = false;
					break;

				case 31 :
					Trace.logInfo("ThreadSSH", "Rcvd DO NAWS");
					// Same order as for WILL NAWS: set the flag, then send WILL, then send the
					// size.
					this.owner.nawsEnabled = true;
					this.sendWill(command[1]);
					this.owner.sendNaws();
					return;

				case 36 :
					Trace.logInfo("ThreadSSH", "Rcvd DO ENVIRONMENT OPTION");
					break;

				case 37 :
					Trace.logInfo("ThreadSSH", "Rcvd DO AUTHENTICATION");
					break;

				default :
					Trace.logInfo("ThreadSSH", "Rcvd DO UNKNOWN OPTION(" + Byte.toString(command[1]) + ")");
					break;
			}

			// refuse the Command, with a WONT
			this.sendWont(command[1]);
		}
	}

	/**
	 * Handles processing of the WON'T Telnet Command
	 * @param command
	 */
	private void processWontCommand(byte[] command)
	{
		// A refusal is only recorded. TERMINAL-TYPE and NAWS are disabled and no reply is sent,
		// because no send method is called. The buffer and state are therefore reset here
		// directly.
		if (command.length == 2)
		{
			switch (command[1] & 0xFF)
			{
				case 0 :
					Trace.logInfo("ThreadSSH", "Rcvd WON'T TRANSMIT-BINARY");
					break;

				case 1 :
					Trace.logInfo("ThreadSSH", "Rcvd WON'T ECHO");
					break;

				case 3 :
					Trace.logInfo("ThreadSSH", "Rcvd WON'T SUPRESS-GO-AHEAD");
					break;

				case 5 :
					Trace.logInfo("ThreadSSH", "Rcvd WON'T STATUS");
					break;

				case 33 :
					Trace.logInfo("ThreadSSH", "Rcvd WON'T TOGGLE-FLOW-CONTROL");
					break;

				case 35 :
					Trace.logInfo("ThreadSSH", "Rcvd WON'T X-DISPLAY-LOCATION");
					break;

				case 32 :
					Trace.logInfo("ThreadSSH", "Rcvd WON'T TERMINAL-SPEED");
					break;

				case 24 :
					Trace.logInfo("ThreadSSH", "Rcvd WON'T TERMINAL-TYPE");
					this.owner.terminalTypeEnabled = false;
					break;

				case 31 :
					Trace.logInfo("ThreadSSH", "Rcvd WON'T NAWS");
					this.owner.nawsEnabled = false;
					break;

				case 36 :
					Trace.logInfo("ThreadSSH", "Rcvd WON'T ENVIRONMENT OPTION");
					break;

				case 37 :
					Trace.logInfo("ThreadSSH", "Rcvd WON'T AUTHENTICATION");
					break;

				default :
					Trace.logInfo("ThreadSSH", "Rcvd WON'T UNKNOWN OPTION(" + Byte.toString(command[1]) + ")");
					break;
			}

			// now that we have processed the command
			this.owner.commandBuffer.reset();

			// Go back to plain vanilla
			this.owner.state = 1;
		}
	}

	/**
	 * Handles processing of the DON'T Telnet Command
	 * @param command
	 */
	private void processDontCommand(byte[] command)
	{
		// Same handling as for WONT: NAWS and TERMINAL-TYPE are disabled and nothing is sent back.
		if (command.length == 2)
		{
			switch (command[1] & 0xFF)
			{
				case 0 :
					Trace.logInfo("ThreadSSH", "Rcvd DO'NT TRANSMIT-BINARY");
					break;

				case 1 :
					Trace.logInfo("ThreadSSH", "Rcvd DO'NT ECHO");
					break;

				case 3 :
					Trace.logInfo("ThreadSSH", "Rcvd DO'NT SUPRESS-GO-AHEAD");
					break;

				case 5 :
					Trace.logInfo("ThreadSSH", "Rcvd DO'NT STATUS");
					break;

				case 33 :
					Trace.logInfo("ThreadSSH", "Rcvd DO'NT TOGGLE-FLOW-CONTROL");
					break;

				case 35 :
					Trace.logInfo("ThreadSSH", "Rcvd DO'NT X-DISPLAY-LOCATION");
					break;

				case 32 :
					Trace.logInfo("ThreadSSH", "Rcvd DO'NT TERMINAL-SPEED");
					break;

				case 24 :
					Trace.logInfo("ThreadSSH", "Rcvd DO'NT TERMINAL-TYPE");
					this.owner.terminalTypeEnabled = false;
					break;

				case 31 :
					Trace.logInfo("ThreadSSH", "Rcvd DO'NT NAWS");
					this.owner.nawsEnabled = false;
					break;

				case 36 :
					Trace.logInfo("ThreadSSH", "Rcvd DO'NT ENVIRONMENT OPTION");
					break;

				case 37 :
					Trace.logInfo("ThreadSSH", "Rcvd DO'NT AUTHENTICATION");
					break;

				default :
					Trace.logInfo("ThreadSSH", "Rcvd DO'NT UNKNOWN OPTION(" + Byte.toString(command[1]) + ")");
					break;
			}

			// now that we have processed the command
			this.owner.commandBuffer.reset();

			// Go back to plain vanilla
			this.owner.state = 1;
		}
	}

	/**
	 * Sends an IAC DO for the given option to the owning ThreadSSH's session
	 * @param option the DO Telnet Option code
	 */
	private void sendDo(byte option)
	{
		// now that we have processed the command
		this.owner.commandBuffer.reset();

		// Go back to plain vanilla
		this.owner.state = 1;

		// then send the DO command
		try
		{
			// The buffer and state are reset before the write, so a failed write still leaves the
			// decoder in the plain-data state. Replies go to the owner's session stream, the
			// socket's or else the channel's. The lock keeps each three-byte reply from
			// interleaving with sequences written by ThreadSSH.
			synchronized (this.owner.getOutputStream())
			{
				Trace.logInfo("ThreadSSH", "Send DO");

				// ensure we allocate the appropriate amount of storage
				byte[] doCommand = new byte[3];

				// ok add the iAC
				doCommand[0] = (byte) 255;

				// now the DO
				doCommand[1] = (byte) 253;

				// and the command code itself
				doCommand[2] = option;

				this.owner.getOutputStream().write(doCommand);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Trace.logError("ThreadSSH", "*** Exception sending DO");
		}
	}

	/**
	 * Sends an IAC DONT for the given option to the owning ThreadSSH's session
	 * @param option the DONT Telnet Option code
	 */
	private void sendDont(byte option)
	{
		// now that we have processed/reset the  command data
		this.owner.commandBuffer.reset();

		// then reset back to plain data mode for text
		this.owner.state = 1;

		// then send the DONT command
		try
		{
			synchronized (this.owner.getOutputStream())
			{
				Trace.logInfo("ThreadSSH", "Send DON'T");

				// ensure we allocate the appropriate amount of storage
				byte[] dontCommand = new byte[3];

				// ok add the iAC
				dontCommand[0] = (byte) 255;

				// now the DONT
				dontCommand[1] = (byte) 254;

				// and the command code itself
				dontCommand[2] = option;

				this.owner.getOutputStream().write(dontCommand);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Trace.logError("ThreadSSH", "*** Exception sending DON'T");
		}
	}
	
    /**
     * Sends an IAC WONT for the given option to the owning ThreadSSH's session
     * @param option the WONT Telnet Option code
     */
    private void sendWont(byte option)
    {
        // now that we have processed the command
        this.owner.commandBuffer.reset();

        // Go back to plain vanilla
        this.owner.state = 1;

        // then send the WONT command
        try
        {
            // The reset comes before the write for the same reason as in sendDo.
            synchronized (this.owner.getOutputStream())
            {
                Trace.logInfo("ThreadSSH", "Send WON'T");

                // ensure we allocate the appropriate amount of storage
                byte[] wontCommand = new byte[3];

                // ok add the iAC
                wontCommand[0] = (byte) 255;

                // now the WONT
                wontCommand[1] = (byte) 252;

                // and the command code itself
                wontCommand[2] = option;

                this.owner.getOutputStream().write(wontCommand);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Trace.logError("ThreadSSH", "*** Exception sending WON'T");
        }
    }

	/**
	 * Sends an IAC WILL for the given option to the owning ThreadSSH's session
	 * @param option the WILL Telnet Option code
	 */
	private void sendWill(byte option)
	{
		// now that we have processed the command
		this.owner.commandBuffer.reset();

		// Go back to plain vanilla
	    this.owner.state = 1;

		// then send the WILL command
		try
		{
			synchronized (this.owner.getOutputStream())
			{
				Trace.logInfo("ThreadSSH", "Send WILL");

				// ensure we allocate the appropriate amount of storage
				byte[] willCommand = new byte[3];

				// ok add the iAC
				willCommand[0] = (byte) 255;

				// now the WILL
				willCommand[1] = (byte) 251;

				// and the command code itself
				willCommand[2] = option;

				this.owner.getOutputStream().write(willCommand);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Trace.logError("ThreadSSH", "*** Exception sending WILL");
		}
	}
}
