// Stand-in for the suite's library (com.valtarex.lib): the suite's window manager, as JFrameSSH registers with it.
package com.valtarex.lib.interfaces;

import java.awt.Frame;

public interface InterfaceViewer3
{
    void registerWindow(Frame frame, String title, int type);
}
