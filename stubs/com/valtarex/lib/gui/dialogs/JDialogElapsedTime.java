// Stand-in for the suite's library (com.valtarex.lib): a status box with a message, the seconds
// elapsed while it is shown, and a Cancel button.
package com.valtarex.lib.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class JDialogElapsedTime extends JDialog
{
    private final JLabel message = new JLabel();
    private final JLabel elapsed = new JLabel("0 s");
    private final JButton cancelButton = new JButton("Cancel");
    private volatile boolean cancelPressed = false;
    private long shownAt;
    private final Timer timer = new Timer(1000,
            e -> elapsed.setText((System.currentTimeMillis() - shownAt) / 1000 + " s"));

    public JDialogElapsedTime(Frame owner, String title, String text)
    {
        super(owner, title, false);
        message.setText(text);
        cancelButton.addActionListener(e -> cancelPressed = true);
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(message, BorderLayout.NORTH);
        panel.add(elapsed, BorderLayout.CENTER);
        panel.add(cancelButton, BorderLayout.SOUTH);
        setContentPane(panel);
        pack();
    }

    public void setMessage(String text)
    {
        message.setText(text);
    }

    public void setEnableCancelButton(boolean enable)
    {
        cancelButton.setEnabled(enable);
    }

    public void addListener(ActionListener listener)
    {
        cancelButton.addActionListener(listener);
    }

    public boolean checkCancelButton()
    {
        return cancelPressed;
    }

    public void setVisible(boolean show)
    {
        if (show && !isVisible())
        {
            shownAt = System.currentTimeMillis();
            elapsed.setText("0 s");
            timer.start();
        }
        else if (!show)
        {
            timer.stop();
        }
        super.setVisible(show);
    }
}
