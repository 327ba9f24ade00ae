// Stand-in for the suite's library (com.valtarex.lib): modal message and question boxes.
package com.valtarex.lib.gui.dialogs;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JOptionPane;

public class Message
{
    public static void show(Component parent, String text)
    {
        JOptionPane.showMessageDialog(parent, text);
    }

    public static void show(Component parent, String text, Component focusAfter)
    {
        show(parent, text);
        focusAfter.requestFocus();
    }

    /**
     * Asks a question in a modal option pane (always modal, so the last argument changes nothing)
     * and returns the answer: 0 when the operator agreed.
     */
    public static int showReasonMessage(Frame parent, String title, String text, int optionType,
            int messageType, boolean modal)
    {
        return JOptionPane.showConfirmDialog(parent, text, title, optionType, messageType);
    }
}
