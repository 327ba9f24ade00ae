// Stand-in for the suite's standalone session viewer (com.valtarex.telnet): with no suite around
// there is no window manager, so registering a window only logs it.
package com.valtarex.telnet;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.interfaces.InterfaceViewer3;

import java.awt.Frame;

public class TelnetOptionsSA implements InterfaceViewer3
{
    private final String session;

    public TelnetOptionsSA(String host, int port)
    {
        session = host + ":" + port;
    }

    public void registerWindow(Frame frame, String title, int type)
    {
        Trace.logInfo("TelnetOptionsSA", "window " + title + " of " + session + " (type " + type + ")");
    }
}
