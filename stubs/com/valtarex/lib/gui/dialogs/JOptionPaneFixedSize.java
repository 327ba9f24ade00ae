// Stand-in for the suite's library (com.valtarex.lib): a confirmation box.
package com.valtarex.lib.gui.dialogs;

import java.awt.Component;

import javax.swing.JOptionPane;

public class JOptionPaneFixedSize
{
    public static int showConfirmDialog(Component parent, String text, String title, int optionType)
    {
        return JOptionPane.showConfirmDialog(parent, text, title, optionType);
    }
}
