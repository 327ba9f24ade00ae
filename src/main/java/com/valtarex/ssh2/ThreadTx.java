package com.valtarex.ssh2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.IOException;

/**
 * This class is used to transmit the outbound traffic from
 * the given console
 */
class ThreadTx extends ThreadContinuous
{
	/**
	 * reference to the Owning ThreadSSH instance
	 */
	private final ThreadSSH owner;

	ThreadTx(ThreadSSH owner)
	{
		super(0L);

		// Save the onwer for later user
		this.owner = owner;

		// and let the world know we have started
		Trace.logInfo("ThreadSSH", "Tx Thread Started");
	}

	protected void performTask()
	{		
		// An empty array means there is no input, and the pass does nothing. This class never
		// checks connectionLost, so after a failed write it keeps polling until ThreadSSH.cleanup
		// stops it.
		byte[] data = this.owner.terminal.read();
        
		// if the buffer is not empty
		if (data.length != 0)
		{
			try
			{

				synchronized (new Object())
				{
                    // send the data using the input channel of the open session
				    this.owner.channel.getStdIn().write(data);					
				}

			}
			catch (IOException e)
			{
                // we break out of the write statement like above, due to the reset or closing
				Trace.logError("ThreadSSH", "*** TxThread Error Sending:" + e.getMessage());
				// The failure is only flagged; ThreadSSH.wasConnectionLost reports it.
				this.owner.connectionLost = true;
                e.printStackTrace();
			}
		}
	}

	protected void cleanup()
	{
		try
		{
			Trace.logInfo("ThreadSSH", "Tx Thread Cleanup");
		}
		catch (Exception e)
		{
            // output stack trace to output stream
			e.printStackTrace();
		}
	}


}
