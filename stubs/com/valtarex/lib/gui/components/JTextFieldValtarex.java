// Stand-in for the suite's library (com.valtarex.lib): the suite's text field, a plain JTextField here.
package com.valtarex.lib.gui.components;

import javax.swing.JTextField;

public class JTextFieldValtarex extends JTextField
{
}
