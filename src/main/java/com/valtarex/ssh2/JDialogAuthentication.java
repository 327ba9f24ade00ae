package com.valtarex.ssh2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionConstructorFailed;
import com.valtarex.lib.gui.LaunchBrowserHelp;
import com.valtarex.lib.gui.components.ButtonPanel;
import com.valtarex.lib.gui.dialogs.JDialogCentered;
import com.valtarex.lib.gui.dialogs.Message;
import com.valtarex.lib.util.Credentials;
import com.valtarex.lib.util.ResourceManager;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This is a dialog for getting the credentials necessary to connect
 * to an SSH2 server.  A <code>Credentials</code> object can be supplied
 * for initialization.
 *
 */

public class JDialogAuthentication extends JDialogCentered
{

    static ResourceManager resourceManager = ResourceManager.getManager("com.valtarex.ssh2.Res");

    private Frame  parent = null;
    private Credentials  credentials = null;
    private JFileChooser fileChooser = null;
    private boolean  okPressed = false;
    String  productName = null;

    // GUI components used by this dialog
    GridBagLayout  contentPaneLayout = new GridBagLayout();
    JLabel  nameLabel = new JLabel();
    JPanel  buttonContainer = new JPanel();
    JButton  cancelButton = new JButton();
    JButton  okButton = new JButton();
    JPanel  buttonPanel = new JPanel();
    JButton  helpButton = new JButton();
    GridBagLayout  buttonPanelLayout = new GridBagLayout();
    JLabel  passwordLabel = new JLabel();
    JLabel  passPhraseLabel = new JLabel();
    JTextField  usernameField = new JTextField();
    JPasswordField  passwordField = new JPasswordField();
    JPasswordField  passPhraseField = new JPasswordField();
    JLabel  sshKeyLabel = new JLabel();
    JTextField  sshKeyField = new JTextField();
    JButton  browseButton = new JButton();
    JLabel  spacerLabel = new JLabel();
    /**
     * Creates a new credentials dialog with the given title, initialized
     * from the given <code>Credentials</code> object.
     *
     * @param parent the frame from which this dialog is displayed
     * @param title the dialog title
     * @param credentials an object that holds username, passwords, SSL keys,
     * SSH2 keys etc..; must not be null
     * @see <code>com.valtarex.lib.util.Credentials</code>
     */

    //Construct the dialog

    public JDialogAuthentication(Frame parent, String title, Credentials credentials) throws ExceptionConstructorFailed

    {
        // Modal: show() blocks until the dialog is hidden by OK or Cancel.
        super(parent, title, true);

        // Must run before any call to getUserKeysDirectory, which builds its path from
        // productName.
        productName = getProductName();

        this.parent = parent;
        this.credentials = credentials;

        try
        {

            jbInit();
            // Run after jbInit has added the buttons, and before pack so the final sizes count.
            ButtonPanel.equalize(buttonPanel);

            pack();
            setResizable(false);

        }
        catch (Exception e)
        {
            Trace.logError("JDialogAuthentication", "Constructor failed.", e);
            // Any layout or resource failure is wrapped, so callers see only
            // ExceptionConstructorFailed.
            throw new ExceptionConstructorFailed(e);
        }

        // credentials must not be null here. Missing attributes show as empty fields.
        usernameField.setText(this.credentials.getAttributeAsString("Username", ""));
        passwordField.setText(this.credentials.getAttributeAsString("Password", ""));
        sshKeyField.setText(this.credentials.getAttributeAsString("Ssh2PrivateKey", ""));
        passPhraseField.setText(this.credentials.getAttributeAsString("Ssh2PassPhrase", ""));

    }

    public JDialogAuthentication(Frame frame, Credentials credentials)  throws ExceptionConstructorFailed
    {

        // Uses the localized default title.
        this(frame, resourceManager.getString("JDialogAuthentication_AuthenticationDlgTitle"), credentials);

    }

    /**
     * Initialize the graphical elements and layouts to build the dialog.
     */
    private void jbInit() throws Exception
    {
        getContentPane().setLayout(contentPaneLayout);
        passPhraseLabel.setText(resourceManager.getString("JDialogAuthentication_PassPhraseLabel"));
        passwordLabel.setText(resourceManager.getString("JDialogAuthentication_Password"));

        nameLabel.setText(resourceManager.getString("JDialogAuthentication_Name"));
        cancelButton.setText(resourceManager.getString("JDialogAuthentication_Cancel"));
        cancelButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent actionEvent)
            {
                cancelActionPerformed(actionEvent);
            }

        }
        );
        okButton.setText(resourceManager.getString("JDialogAuthentication_OK"));
        okButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent actionEvent)
            {
                okActionPerformed(actionEvent);
            }

        }
        );
        buttonPanel.setLayout(buttonPanelLayout);
        helpButton.setText(resourceManager.getString("JDialogAuthentication_Help"));
        

      helpButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(ActionEvent e) {
          helpActionPerformed(e);
        }
      });

        usernameField.setToolTipText("");
        passwordField.setToolTipText("");
        passPhraseField.setToolTipText("");
        sshKeyLabel.setText(resourceManager.getString("JDialogAuthentication_SshKeyFilename"));
        browseButton.setText(resourceManager.getString("JDialogAuthentication_Browse"));
        browseButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent actionEvent)
            {
                browseActionPerformed(actionEvent);
            }

        }
        );
        spacerLabel.setToolTipText("");
        getContentPane().add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 0), 0, 0));
        getContentPane().add(passwordLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 0), 0, 0));
        getContentPane().add(sshKeyLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        getContentPane().add(passPhraseLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 0), 0, 0));
        // The button row spans every column.
        getContentPane().add(buttonContainer, new GridBagConstraints(0, 4, GridBagConstraints.REMAINDER, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        buttonContainer.add(buttonPanel, null);
        buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
        buttonPanel.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
        buttonPanel.add(helpButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
        // ipadx 200 widens each input field by 200 pixels beyond its preferred width.
        getContentPane().add(usernameField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 200, 0));
        getContentPane().add(passwordField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 200, 0));
        getContentPane().add(sshKeyField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 200, 0));
        getContentPane().add(passPhraseField, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 200, 0));
        getContentPane().add(browseButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        // Remainder in both directions with non-zero weights, so this label takes up any extra
        // space.
        getContentPane().add(spacerLabel, new GridBagConstraints(3, 5, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, 0.2, 0.2, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

  /**
   * Overriding the Show method to make the OK button the default button
   */
  public void show() {
    // Set on every show so Enter triggers OK. Focus goes to the username field first.
    getRootPane().setDefaultButton(okButton);
    //Set the focus on the username field
    usernameField.requestFocus();
    super.show();
  }

  /**
   * Opens the help page for this dialog.
   */
  private void helpActionPerformed(ActionEvent e)
  {
    ResourceBundle helpBundle = null;

    try {

        Trace.logInfo("JDialogAuthentication","Loading Help.properties resource bundle");
        helpBundle = ResourceBundle.getBundle("com.valtarex.ssh2.Help");
        Trace.logInfo("JDialogAuthentication","Successfully loaded Help.properties");

    }
    catch (Exception helpFailEx){

      Trace.logError("JDialogAuthentication","FAILED TO LOAD com.valtarex.ssh2.Help");
      return;

    }

        // The page name comes from the help bundle key for this dialog.
        LaunchBrowserHelp.showPage(helpBundle.getString("JDialogAuthentication_IDH_LOGIN"));

  }

  /**
   * cancelActionPerformed() - handles the cancel button actions.  Sets okPressed to false
   * 
   */
  private void cancelActionPerformed(ActionEvent e)
  {
    // Reset on cancel, so wasOkPressed reflects the last button used. Closing the window another
    // way leaves the previous value.
    okPressed = false;
    this.setVisible(false);
  }

  /**
   * okActionPerformed() - handles the ok button actions.  A pass phrase entered
   * without an ssh private key file name is rejected with a message.
   * 
   */

  private void okActionPerformed(ActionEvent e)
  {
    // sync up the credentials object with the current values in the dialog
    credentials.setAttribute("Username", usernameField.getText());
    // The password chars are turned into a String for storage in credentials.
    credentials.setAttribute("Password", String.valueOf(passwordField.getPassword()));

    char[] ssh2_pass_phrase_chars = passPhraseField.getPassword();
    String ssh2_private_key_file_name = sshKeyField.getText();

    // A non-empty pass phrase with an empty key file name keeps the dialog open. Username and
    // Password have already been written to credentials by this point. A key name made only of
    // spaces is not empty and passes.
    if ( (ssh2_pass_phrase_chars != null && ssh2_pass_phrase_chars.length > 0)
         && ((ssh2_private_key_file_name != null) && (ssh2_private_key_file_name.equals(""))) )
    {
      Message.show(this, resourceManager.getString("JDialogAuthentication_Invalid_passphrase"), sshKeyField);
      return;
    }

    credentials.setAttribute("Ssh2PrivateKey", ssh2_private_key_file_name);
    // Stored as a String even when empty, so an empty field yields "".
    credentials.setAttribute("Ssh2PassPhrase", String.valueOf(ssh2_pass_phrase_chars));

    // turn off the panel and pass back the updated credentials object
    okPressed = true;
    this.setVisible(false);
  }

  /**
   * Return true/false depending on whether or not the ok button was pressed during the dialog
   * @return boolean true or false
   */
  public boolean wasOkPressed() {
    return okPressed;
  }

  /**
   * Listener for the javax.swing.JFileChooser dialog interacting with the browse button
   * 
   */

  private void browseActionPerformed(ActionEvent e)
  {
    showBusyCursor();

    // Falls back from the keys directory to user.home and then to the working directory, so the
    // chooser always gets a non-null path.
    String userDirectory = getUserKeysDirectory();
    if (userDirectory == null) {
      userDirectory = System.getProperty("user.home");
    }
    if (userDirectory == null) {
      userDirectory = ".";
    }
    File currentDirectory = new File(userDirectory);
    // The chooser is created once and reused. Later clicks point it back at the keys directory
    // rather than where the user last browsed.
    if (fileChooser == null) {
      fileChooser = new JFileChooser(currentDirectory);
    } else {
      fileChooser.setCurrentDirectory(currentDirectory);
    }

    // Restored before showOpenDialog, which is modal and blocks until the user closes it.
    showNormalCursor();

    // Only an approved selection changes the field. Cancelling the chooser keeps the current key
    // path.
    if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      sshKeyField.setText(fileChooser.getSelectedFile().getAbsolutePath());
    }
  }

  /**
   * Main routine for testing the  class
   * @param args String[]
   */

  public static void main(String[] args)
  {

    try {

       javax.swing.UIManager.setLookAndFeel( javax.swing.UIManager.getSystemLookAndFeelClassName());

    } catch ( Exception uiFailed ) {
      uiFailed.printStackTrace();

    }


    Trace.startLogging(null);

    try
    {
      Credentials ssh2_creds = new Credentials();
      ssh2_creds.setAttribute("Username", "username");
      ssh2_creds.setAttribute("Password", "password");
      ssh2_creds.setAttribute("Ssh2PrivateKey", "C:\\jdoe\\ssreport.txt");
      ssh2_creds.setAttribute("Ssh2PassPhrase", "ssh2_pass_phrase");

      JDialogAuthentication jda = new JDialogAuthentication(null, "Enter Credentials, Now!!!", ssh2_creds);

      // Blocks until OK or Cancel hides the dialog.
      jda.show();

      if (jda.wasOkPressed())
      {
        Trace.logInfo("JDialogAuthentication", "Ok Pressed...");
      }
      else
      {
        Trace.logInfo("JDialogAuthentication", "Cancel Pressed...");
      }
      jda.dispose();
    }
    catch (Exception ex)
    {
      Trace.logError("JDialogAuthentication", "Error Reason = " + ex.getMessage());
    }
  }

  private void showBusyCursor() {

    try {
      // invokeAndWait throws if called on the event thread, so that case sets the cursor directly.
      if (SwingUtilities.isEventDispatchThread())
      {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
      else
      {
        // Blocks the calling thread until the cursor change has run on the event thread. Failures
        // are ignored and leave the cursor unchanged.
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          }
        });
      }
    }
    catch (Exception exception)
    {
    }
  }

  String getUserKeysDirectory()
  {

    // With user.home "/home/u", this gives "/home/u/Valtarex_AVWorks/" and then
    // "/home/u/Valtarex_AVWorks/userkeys/". If user.home is "/", the doubled slash in
    // "//Valtarex_AVWorks/" is collapsed to one.
    String directory = System.getProperty("user.home") + File.separator + productName + File.separator;
    if (directory.indexOf("//") != -1) {
      directory = directory.replaceAll("//", "/");
    }

    directory += "userkeys";
    String fullDirectory = directory + File.separator;
    File f = new File(fullDirectory);
    // The keys directory is created on first use. If mkdirs fails, the user is told and null is
    // returned, so the caller falls back to another directory.
    if (!f.exists()) {
      if (!f.mkdirs()) {
        Object[] args = new Object[] {fullDirectory};
        Message.show(parent, MessageFormat.format(resourceManager.getString("JDialogAuthentication_Can_not_open"), args));
        return null;
      }
    }
    return fullDirectory;
  }
  String getProductName(){
    try {
      // Looks up the static getString(String, String) on the branding class by reflection, so this
      // class has no compile-time dependency on it.
      java.lang.reflect.Method getProductNameMethod = Class.forName("com.valtarex.avworks.services.AVWorksBranding").getMethod("getString", new Class[] {String.class, String.class});
      // Passed a key and a default. A static method is invoked with a null target.
      productName  = (String) getProductNameMethod.invoke(null, new Object[] {new String("DBaseDirectoryName"), new String("Valtarex AVWorks")});
    }
    catch(Exception excEx){
      Trace.logInfo("JFrameTelnet", "Could not find Branding class. Using default product name.");
      // Any failure falls back to the default name, whether the class is absent, the method is
      // absent or the invoke fails.
      productName = "Valtarex AVWorks";
    }

    // Outside Windows the name is used with "_" in place of spaces
    if (System.getProperty("os.name").indexOf("Win") == -1)  {
      // On non-Windows systems, "Valtarex AVWorks" becomes "Valtarex_AVWorks", and that form is the
      // directory name used by getUserKeysDirectory.
      productName = productName.replaceAll(" ", "_");
    }
    return productName;
  }

  private void showNormalCursor()
  {
    try
    {
      if (SwingUtilities.isEventDispatchThread())
      {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      else
      {
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          }
        });
      }
    }
    catch (Exception exception)
    {
    }
  }

}
