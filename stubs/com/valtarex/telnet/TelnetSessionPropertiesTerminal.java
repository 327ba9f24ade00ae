// Stand-in for the suite's terminal settings (com.valtarex.telnet): a VT100 of 80 x 24.
package com.valtarex.telnet;

import java.awt.Dimension;

public class TelnetSessionPropertiesTerminal
{
    public Dimension getTerminalSize()
    {
        return new Dimension(80, 24);
    }

    public String getTerminalID()
    {
        return "VT100";
    }

    /** 1 is VT100 */
    public int getTerminalMode()
    {
        return 1;
    }
}
