// Stand-in for the suite's library (com.valtarex.lib): a dialog centred on its owner when shown,
// which Escape hides through doEscape.
package com.valtarex.lib.gui.dialogs;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class JDialogCentered extends JDialog
{
    public JDialogCentered(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);
        registerEscape();
    }

    public JDialogCentered(Dialog owner, String title, boolean modal)
    {
        super(owner, title, modal);
        registerEscape();
    }

    private void registerEscape()
    {
        getRootPane().registerKeyboardAction(e -> doEscape(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public boolean doEscape()
    {
        setVisible(false);
        return true;
    }

    @SuppressWarnings("deprecation")
    public void show()
    {
        setLocationRelativeTo(getOwner());
        super.show();
    }
}
