package com.valtarex.ssh2.gui;

import java.awt.Dialog;

/**
 * Helpers for AWT windows.
 */
public class AWTConvenience
{
    /** Places the dialog in the middle of its owner, or of the screen when it has none. */
    public static void placeDialog(Dialog dialog)
    {
        dialog.setLocationRelativeTo(dialog.getOwner());
    }
}
