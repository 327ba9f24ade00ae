// Stand-in for the suite's library (com.valtarex.lib): gives every button of a panel one size.
package com.valtarex.lib.gui.components;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonPanel
{
    public static void equalize(JPanel panel)
    {
        Dimension size = new Dimension();
        for (Component c : panel.getComponents())
        {
            if (c instanceof JButton)
            {
                Dimension d = c.getPreferredSize();
                size.setSize(Math.max(size.width, d.width), Math.max(size.height, d.height));
            }
        }
        for (Component c : panel.getComponents())
        {
            if (c instanceof JButton)
                ((JButton) c).setPreferredSize(size);
        }
    }
}
