// Stand-in for the suite's library (com.valtarex.lib): opens a help page in the desktop's browser.
package com.valtarex.lib.gui;

import com.valtarex.lib.debug.Trace;

import java.awt.Desktop;
import java.io.File;

public class LaunchBrowserHelp
{
    public static void showPage(String page)
    {
        try
        {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            {
                Desktop.getDesktop().browse(new File(page).toURI());
                return;
            }
        }
        catch (Exception e)
        {
            Trace.logError("LaunchBrowserHelp", "cannot open " + page, e);
        }
        Trace.logInfo("LaunchBrowserHelp", "help page " + page);
    }
}
