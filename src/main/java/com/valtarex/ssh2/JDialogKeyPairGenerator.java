/*
 * Runs a modal Swing dialog that creates an SSH2 key pair file and its public key file. The first
 * card collects the file name, passphrase and comment. Generate validates these and opens the
 * file, then switches to a second card whose progress bar fills as mouse movement over the message
 * area adds entropy. Once the bar is full, the next mouse move starts a GenSaveKey thread that
 * seeds the shared SecureRandomAndPad, generates the key, stores both files and hides the dialog.
 * Cancel, Escape and window closing delete any file the dialog opened. Widgets, the random source
 * and keyCreated are static, so they are shared by every instance.
 */
package com.valtarex.ssh2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.gui.LaunchBrowserHelp;
import com.valtarex.lib.gui.components.ButtonPanel;
import com.valtarex.lib.gui.components.JTextFieldValtarex;
import com.valtarex.lib.gui.dialogs.JDialogCentered;
import com.valtarex.lib.gui.dialogs.JOptionPaneFixedSize;
import com.valtarex.lib.gui.dialogs.Message;
import com.valtarex.lib.util.ResourceManager;
import com.valtarex.ssh2.gui.AWTConvenience;
import com.valtarex.ssh2.gui.AWTGridBagContainer;
import com.valtarex.ssh2.util.RandomSeed;
import com.mindbright.jca.security.KeyPair;
import com.mindbright.jca.security.KeyPairGenerator;
import com.mindbright.jca.security.SecureRandom;
import com.mindbright.ssh2.SSH2;
import com.mindbright.ssh2.SSH2KeyPairFile;
import com.mindbright.ssh2.SSH2PublicKeyFile;
import com.mindbright.util.SecureRandomAndPad;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * JDialog implementation to generate key-pair.
 */
public class JDialogKeyPairGenerator extends JDialogCentered {

  static ResourceManager resources = ResourceManager.getManager("com.valtarex.ssh2.Res");
  String productName = null;
  private final static String keyGeneratedText = resources.getString("JDialogKeyPairGenerator_The_key_is_generated");
  /**
   * Built on a background thread started by showDialog; Browse is disabled until that thread has
   * assigned it.
   */
  private static JFileChooser fileChooser = null;

  /**
   * These widgets are static, so each showDialog call replaces the shared instances that every
   * handler reads.
   */
  private static JLabel bitsLabel, typeLabel;

  private static JTextFieldValtarex fileNameField;
  private static JPasswordField passphraseField, retypeField;
  private static JTextField commentField;
  private static JTextArea messageArea;
  private static JProgressBar progressBar;
  private static JButton generateButton;
  private static JButton cancelButton;
  private static JButton helpButton;
  private static JPanel cardPanel;
  private static CardLayout cardLayout;
  private static JDialog parentDialog;

  private String fileName = "";
  /**
   * Stays CANCEL_OPTION unless GenSaveKey both generates and saves a key, in which case it becomes
   * 1.
   */
  private int result = JOptionPane.CANCEL_OPTION;

  /**
   * Only its first three characters, "RSA", are passed as the algorithm name to KeyPairGenerator.
   */
  private String keyType = "RSA (SSH2)";
  private int keyTypeIndex = 0;

  /**
   * Created lazily by randomSeed() and shared by all dialogs; resetValues resets its entropy
   * count.
   */
  private static RandomSeed entropySeed = null;
  /**
   * Created on the first generateSeed call and reseeded on each later call, including the one made
   * just before the key file is stored.
   */
  public static SecureRandomAndPad secureRandom = null;
  /**
   * Set by GenSaveKey when a run ends; while true, the next Generate click resets the dialog
   * instead of validating.
   */
  private static boolean keyCreated = false;

  private static JScrollPane messageScroll;
  /**
   * Stops repeated mouse moves over a full progress bar from starting more than one generation
   * thread on this instance.
   */
  private boolean creating = false;
  /** checkValues has created or cut the named file, so Cancel deletes it again */
  private boolean fileOpened = false;
  private JButton browseButton = new JButton(resources.getString("JDialogKeyPairGenerator_Browse"));

  private AWTGridBagContainer mainContainer;
  private JPanel buttonPanel;
  /**
   * Kept so startCreationOperation can detach it, so that closing the window during generation no
   * longer cancels and deletes the file.
   */
  private ThisWindowListener windowListener = null;

  /** Constructor to create dialog.*/
  public JDialogKeyPairGenerator(JDialog parent) {
    // Modal, so setVisible(true) in showDialog blocks until the dialog is hidden.
    super(parent, resources.getString("JDialogKeyPairGenerator_Create_Key"), true);

    parentDialog = parent;
    // Must be set before any call to expandFileName or getUserKeysDirectory, because both build
    // paths from it.
    productName = getProductName();

    // create listener for cancel events
    this.windowListener = new ThisWindowListener();
    addWindowListener(windowListener);
  }

  /**
   * Show KeyPair Generator dialog.
   */
  public synchronized void showDialog() {
    // Captured on entry so the flag can be flipped relative to this value after the modal dialog
    // closes.
    final boolean previousFlag = alternateFlow;
    final JDialogKeyPairGenerator thisDialog = this;

    // build the file chooser in the background
    Thread makeFileChooser = new Thread("Create File Chooser Thread") {
      // Runs off the event thread; setBusy hands the cursor and glass-pane changes back to the
      // event thread through invokeLater.
      public void run() {
        thisDialog.browseButton.setEnabled(false);
        thisDialog.setBusy(true);

        // This call can create the keys directory, or show an alert and return null if it cannot.
        String keysDir = thisDialog.getUserKeysDirectory();
        if (keysDir != null) {
          fileChooser = new JFileChooser(keysDir);
          if (alternateFlow) {
            fileChooser = new JFileChooser(System.getProperty("user.home"));
          }
        } else {
          fileChooser = new JFileChooser(System.getProperty("user.home"));
        }
        thisDialog.browseButton.setEnabled(true);
        thisDialog.setBusy(false);
      }
    };

    makeFileChooser.start();

    // Everything that follows lays out this dialog, so the layout is rebuilt on each showDialog
    // call.
    mainContainer = new AWTGridBagContainer(this);

    // Must run before resetValues, because it creates the fields, progress bar and card layout
    // that resetValues touches.
    createCardPanel();
    mainContainer.add(cardPanel, 0, 0);

    buttonPanel = new JPanel(new GridBagLayout());

    generateButton = new JButton(resources.getString("JDialogKeyPairGenerator_Generate"));
    buttonPanel.add(generateButton, new GridBagConstraints
                    (0, 0, 1, 1, 0.0f, 0.0f, GridBagConstraints.CENTER,
                     GridBagConstraints.NONE, new Insets(5, 10, 7, 11), 0, 0));

    generateButton.addActionListener(new java.awt.event.ActionListener() {

        public void actionPerformed(java.awt.event.ActionEvent event) {
          // Read once so the whole click follows one value of the flag.
          boolean alternateNextFlow = alternateFlow;

          // After a finished key, a click returns to the first card with a fresh default file
          // name; normally the click ends there.
          if(keyCreated) {
            resetValues();
            if(!alternateNextFlow) {
              return;
            }
          }

          if (fileNameField.getText().length() == 0) {
            alert(resources.getString("JDialogKeyPairGenerator_Filename_empty"));
            fileNameField.requestFocus();
            return;
          }

          // the user declined to overwrite an existing file
          if (checkIfFileExists() == JOptionPane.NO_OPTION) {
            fileNameField.requestFocus();
            return;
          }

          // checkValues opens the named file for writing, which creates it or empties an existing
          // one; that is why fileOpened is set so Cancel can remove it.
          if (checkValues(new String(passphraseField.getPassword()),
                          new String(retypeField.getPassword()),
                          fileNameField.getText())) {
            // The user now moves the mouse over the message area until the progress bar is full.
            cardLayout.show(cardPanel, "second");
            fileOpened = true;
            // Only Cancel stays on the button row while entropy is gathered.
            buttonPanel.remove(generateButton);
            buttonPanel.remove(helpButton);
            mainContainer.getLayout().removeLayoutComponent(buttonPanel);
            if(!alternateNextFlow) {
              return;
            }
          }
          retypeField.requestFocus();
        }
      });

    cancelButton = new JButton(resources.getString("JDialogKeyPairGenerator_Cancel"));
    buttonPanel.add(cancelButton, new GridBagConstraints
                    (1, 0, 1, 1, 0.0f, 0.0f, GridBagConstraints.CENTER,
                     GridBagConstraints.NONE, new Insets(5, 0, 7, 11), 0, 0));
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent event) {
          cancelOperation();
        }
      });

    helpButton = new JButton(resources.getString("JDialogKeyPairGenerator_HelpButton"));
    buttonPanel.add(helpButton, new GridBagConstraints
                    (2, 0, 1, 1, 0.0f, 0.0f, GridBagConstraints.CENTER,
                     GridBagConstraints.NONE, new Insets(5, 0, 7, 11), 0, 0));
    helpButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent event) {
          // The help bundle is loaded on each click; if loading fails, the error is logged and no
          // page opens.
          ResourceBundle resource = null;
          try {
            Trace.logInfo("Help", "Loading Help.properties resource bundle");
            resource = ResourceBundle.getBundle("com.valtarex.ssh2.Help");
            Trace.logInfo("Help", "Successfully loaded Help.properties");
          } catch (Exception e) {
            Trace.logError("Help", "FAILED TO LOAD " + "com.valtarex.ssh2.Help");
            return;
          }
          LaunchBrowserHelp.showPage(resource.getString("JDialogKeyPairGenerator_IDH_CREATE_KEYPAIR"));
        }
      });

    // Gives the three buttons equal size before the panel is placed in the dialog.
    ButtonPanel.equalize(buttonPanel);

    mainContainer.getConstraints().weightx = 0;
    mainContainer.getConstraints().fill = GridBagConstraints.NONE;
    mainContainer.getConstraints().anchor = GridBagConstraints.EAST;
    mainContainer.getConstraints().weighty = 0;
    mainContainer.getConstraints().insets = new Insets(4, 4, 4, 0);
    mainContainer.add(buttonPanel, 1, 0);

    // Packing happens before resetValues, so the layout is sized with the first card showing.
    pack();
    // Fills in the default file name, shows the first card, resets the entropy count and attaches
    // the progress bar to the seed.
    resetValues();

    // the message area feeds mouse movements to the random seed
    randomSeed().addEntropyGenerator(messageArea);

    AWTConvenience.placeDialog(this);
    setResizable(false);
    // Blocks here until the dialog is hidden by Cancel, Escape, closing the window, or the end of
    // GenSaveKey.
    setVisible(true);
    // Runs only after the modal dialog has closed; when JFrameSSH.instanceCount is nonzero, the
    // static flag becomes the opposite of its value on entry.
    if (JFrameSSH.instanceCount != 0) {
      alternateFlow = !previousFlag;
    }
  }

  /** Returns result of dialog, OK or Cancel. */
  public int getResults() {
    return result;
  }

  /** Asks whether an existing key file may be overwritten. */
  private int checkIfFileExists() {
    // The name is expanded the same way as when saving, so the check looks at the path that will
    // be written.
    String fileNameStr = fileNameField.getText();
    File f = new File(expandFileName(fileNameStr));
    if (f.exists()) {
      // exists ask if the user wishes to overwrite the file
      return JOptionPaneFixedSize.
        showConfirmDialog(this, resources.getString("JDialogKeyPairGenerator_replace_existing_file"),
                          resources.getString("JDialogKeyPairGenerator_overwrite_file"),
                          JOptionPane.YES_NO_OPTION);
    } else {
      // A missing file counts as consent, so the caller goes on to checkValues.
      return JOptionPane.YES_OPTION;
    }
  }

  /** Cancel operation */
  private void cancelOperation() {
    // Only a file that checkValues opened is deleted. An empty field would expand to the product
    // name alone, so deletion is skipped in that case.
    if (fileOpened && fileNameField.getText().length() != 0) {
      deleteFile();
    }
    resetValues();
    // Any earlier result is replaced, so getResults reports Cancel after every cancel path.
    result = JOptionPane.CANCEL_OPTION;
    setVisible(false);
  }

  /**
   * Cancels first, so that the opened file is deleted, then runs the base Escape handling and
   * reports the key as handled.
   */
  public boolean doEscape() {
    cancelOperation();
    super.doEscape();
    return true;
  }

  /** Set fileName */
  public void setFileName(String name) {
    this.fileName = name;
  }

  /** Returns string file name. */
  public String getFileName()  {
    return this.fileName;
  }

  /** Deletes the key file and its public key file if they exist */
  public synchronized void deleteFile()  {


    // Uses the current field text; for example "keys/id" deletes "keys/id" and "keys/id.pub", the
    // same two names that saveKeyPair writes.
    String name = expandFileName(fileNameField.getText());
    File f = new File(name);
    if (f.exists()) {
      f.delete();
    }

    String pub = name + ".pub";

    File f1 = new File(pub);
    if (f1.exists()) {

      f1.delete();

    }

  }
  /** Return the Random Seed generator */
  public RandomSeed randomSeed()  {
    // Lazily creates the single shared seed on first use.
    if (entropySeed == null)  {
      entropySeed = new RandomSeed("/dev/random", "/dev/urandom");
    }
    return entropySeed;
  }

  private void alert(String str) {
    // Alerts are owned by the parent dialog, not by this one.
    Message.show(parentDialog, str);
  }

  /** Set the key file name. */
  private void setDefaultFileName()  {

    try  {

      // A null directory leaves the file name field as it is.
      String dir = getUserKeysDirectory();
      if(dir == null)  {
        return;
      }

      String fname = dir + "identity";
      File keyfile = new File(fname);
      // Picks the first free name. With no "identity", the loop is skipped and i-- gives -1, so
      // the name is "identity". With "identity" present and "identity0" free, one pass sets i to
      // 1, i-- gives 0, so the name is "identity0". When alternateFlow is set, the loop stops
      // after one pass.
      int i = 0;
      while (keyfile.exists()) {
        fname = dir + "identity" + i;
        keyfile = new File(fname);
        i++;
        if(alternateFlow) break;
      }
      i--;
      if (i >= 0) {
        fname = dir + "identity" + i;
      } else {
        fname = dir + "identity";
      }
      fileNameField.setText(fname);
    } catch (Throwable e)  {
    }

  }

  /**
   * Callable from any thread, because the UI changes are posted to the event thread; a visible
   * glass pane blocks input while busy.
   */
  public void setBusy(final boolean busy) {
    final JDialog dlg = this;
    final Component glassPane = getRootPane().getGlassPane();
    javax.swing.SwingUtilities.invokeLater(
       new Runnable() {
         public void run() {

           if (busy) {
             glassPane.setVisible(true);
             dlg.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
             if(!alternateFlow)
               return;
           }

           glassPane.setVisible(false);
           dlg.setCursor(Cursor.getDefaultCursor());
         }
       }
    );
  }

  /** Returns full path name of the user keys directory
   * on the current platform.  Caution: this method has a
   * side effect: it creates the keys directory whose path
   * it returns. Returns null if the userkeys directory cannot
   * be found or created. */
  String getUserKeysDirectory()  {
    // For example, a home of "/home/u" and a product name of "P_N" give "/home/u/P_N/", and
    // keysDir becomes "/home/u/P_N/userkeys/".
    String sshDir =
      System.getProperty("user.home") + File.separator + productName + File.separator;

    // collapse double slashes
    if (sshDir.indexOf("//") != -1) {
      // With a home of "/", this turns "//Valtarex_AVWorks/" into "/Valtarex_AVWorks/". Backslash
      // separators are left as they are.
      sshDir = sshDir.replaceAll("//", "/");
    }

    String keysDir = sshDir  + "userkeys";
    keysDir = keysDir + File.separator;
    File keysFile = new File(keysDir);
    if (!keysFile.exists()) {
      // The isDirectory check accepts a directory created by someone else after the exists check;
      // only a real failure alerts and returns null.
      if (!keysFile.mkdirs() && !keysFile.isDirectory()) {
        Object[] args = { keysDir };
        alert(MessageFormat.format(resources.getString("JDialogKeyPairGenerator_Can_not_open"), args));
        return null;
      }
    }

    return keysDir;
  }

  /** Creates a card-layout panel with the 1st page holding the key settings
   * and the 2nd the key generation progress display */
  private void createCardPanel() {

    cardPanel      = new JPanel();
    cardLayout = new CardLayout();
    cardPanel.setLayout(cardLayout);

    // create msgPanel for TextArea and progress bar on 2nd page
    JPanel msgPanel = new JPanel();
    AWTGridBagContainer containMsgPanel = new AWTGridBagContainer(msgPanel);

    containMsgPanel.getConstraints().fill = GridBagConstraints.BOTH;

    // create scrollpan for msg
    messageScroll = new JScrollPane();

    containMsgPanel.getConstraints().weightx = 1;
    containMsgPanel.getConstraints().weighty = 1;

    // The same text is restored by resetValues each time the dialog returns to the first card.
    messageArea = new JTextArea(keyGeneratedText);

    messageArea.setLineWrap(true);
    messageArea.setWrapStyleWord(true);

    messageScroll.getViewport().add(messageArea, null);
    messageArea.setEditable(false);
    containMsgPanel.add(messageScroll, 2, 8);

    // Mouse motion here both feeds the seed, as registered in showDialog, and acts as the trigger
    // that starts generation.
    messageArea.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
      /** If the progress bar is done then start the creation operation*/
      public void mouseMoved(java.awt.event.MouseEvent event) {

        // Reaches 1.0 only when the value equals the maximum of 512.
        if (progressBar.getPercentComplete() == 1.0) {
          try {

            progressBar.setValue(0);
            progressBar.setVisible(false);
            // Cancel is disabled so the file being written cannot be deleted while generation
            // runs.
            cancelButton.setEnabled(false);

            // The bits come from the fixed "1024" label; if parsing fails, 0 is passed on.
            int iBits = 0;
            try {
              iBits = Integer.parseInt(bitsLabel.getText());
            } catch (NumberFormatException e) {
              Trace.logError("JDialogKeyPairGenerator", "NumberFormatException reading choicebits", e);
            }
            // "RSA (SSH2)" becomes "RSA".
            String alg = keyType.substring(0,3);
            messageArea.setText(resources.getString("JDialogKeyPairGenerator_Generating_keypair"));
            startCreationOperation(iBits, alg);
          } catch (Throwable e) {
            alert(resources.getString("JDialogKeyPairGenerator_Error_while"));
            cardLayout.show(cardPanel, "first");
            result = JOptionPane.CANCEL_OPTION;
          }
        }
      }
    });


    containMsgPanel.getConstraints().fill = GridBagConstraints.HORIZONTAL;
    containMsgPanel.getConstraints().anchor = GridBagConstraints.CENTER;
    // create progress bar
    progressBar = new JProgressBar(0, 512);
    progressBar.setBorderPainted(true);
    progressBar.setStringPainted(true); // show string on progress bar
    containMsgPanel.add(progressBar, 3, 8);

    // now add the msgPanel to cardpanel second
    cardPanel.add(msgPanel, "second");

    JPanel entropyVariablesPanel = new JPanel();

    AWTGridBagContainer entropyVariablesContainer = new AWTGridBagContainer(entropyVariablesPanel);

    entropyVariablesContainer.getConstraints().insets = new Insets(4, 4, 6, 4);
    entropyVariablesContainer.getConstraints().fill = GridBagConstraints.NONE;
    entropyVariablesContainer.getConstraints().weightx = 0.0;
    entropyVariablesContainer.getConstraints().anchor = GridBagConstraints.NORTHWEST;

    entropyVariablesContainer.add(new JLabel(resources.getString("JDialogKeyPairGenerator_Key_type_format")), 0, 2);
    entropyVariablesContainer.getConstraints().anchor = GridBagConstraints.WEST;

    typeLabel = new JLabel(keyType);
    entropyVariablesContainer.add(typeLabel, 0, 2);
    entropyVariablesContainer.add(new JLabel(resources.getString("JDialogKeyPairGenerator_Key_length_bits")), 1, 2);
    // The key length is shown as a fixed label and cannot be edited.
    bitsLabel = new JLabel("1024");
    entropyVariablesContainer.add(bitsLabel, 1, 2);

    entropyVariablesContainer.add(new JLabel(resources.getString("JDialogKeyPairGenerator_Identity_file")), 2, 2);
    entropyVariablesContainer.getConstraints().fill = GridBagConstraints.HORIZONTAL;

    fileNameField = new JTextFieldValtarex();
    fileNameField.setColumns(30);
    fileNameField.setEnabled(true);

    entropyVariablesContainer.add(fileNameField, 2, 2);
    entropyVariablesContainer.getConstraints().fill = GridBagConstraints.NONE;

    browseButton.addActionListener(
       new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent e) {
           // The return code is not checked; the field changes only when the chooser holds a
           // non-empty selected path.
           fileChooser.showOpenDialog(parentDialog);
           if ((fileChooser.getSelectedFile() != null) &&
               (fileChooser.getSelectedFile().getPath().length() > 0)) {
             fileNameField.setText(fileChooser.getSelectedFile().getPath());
           }

         }
       });

    entropyVariablesContainer.getConstraints().anchor = GridBagConstraints.EAST;
    entropyVariablesContainer.add(browseButton, 2, 1);

    entropyVariablesContainer.getConstraints().anchor = GridBagConstraints.WEST;

    entropyVariablesContainer.add(new JLabel(resources.getString("JDialogKeyPairGenerator_Passphrase")), 3, 2);
    entropyVariablesContainer.getConstraints().fill = GridBagConstraints.HORIZONTAL;
    passphraseField = new JPasswordField("", 30);
    // Echo characters hide the passphrase as it is typed.
    passphraseField.setEchoChar('*');
    entropyVariablesContainer.add(passphraseField, 3, 2);

    entropyVariablesContainer.getConstraints().fill = GridBagConstraints.NONE;
    entropyVariablesContainer.add(new JLabel(resources.getString("JDialogKeyPairGenerator_Retype_Passphrase")), 4, 2);
    entropyVariablesContainer.getConstraints().fill = GridBagConstraints.HORIZONTAL;

    retypeField = new JPasswordField("", 30);
    retypeField.setEchoChar('*');
    entropyVariablesContainer.add(retypeField, 4, 2);

    entropyVariablesContainer.getConstraints().fill = GridBagConstraints.NONE;
    entropyVariablesContainer.getConstraints().anchor = GridBagConstraints.NORTHWEST;
    entropyVariablesContainer.add(new JLabel(resources.getString("JDialogKeyPairGenerator_Comment")), 5, 2);

    entropyVariablesContainer.getConstraints().fill = GridBagConstraints.HORIZONTAL;
    entropyVariablesContainer.getConstraints().weighty = 0.0;
    commentField = new JTextField("", 30);
    entropyVariablesContainer.add(commentField, 5, 2);

    cardPanel.add(entropyVariablesPanel, "first");

  }

  /**
   * Start creation operation
   */
  private void startCreationOperation(int bits, String alg) {

    if (creating) {
      return;
    }

    // Stays set for this instance once generation has started.
    creating = true;
    GenSaveKey thread = new GenSaveKey();
    thread.setBits(bits);
    thread.setAlg(alg);

    // Closing the window and pressing Escape stop cancelling from here on, so the key file cannot
    // be deleted mid-write.
    removeWindowListener(windowListener);
    getRootPane().unregisterKeyboardAction(
                                           KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));

    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    messageArea.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // Generation and saving run on this thread, off the event thread.
    thread.start();
  }

  /** Generates the keypair */
  public KeyPair generateKeyPair(String alg, int bits)  {
    KeyPair kp = null;
    KeyPairGenerator kpg;
    try  {
      // Seeding can block until enough entropy is available.
      generateSeed();
      kpg = KeyPairGenerator.getInstance(alg);
      kpg.initialize(bits, secureRandom);
    } catch (Exception e)  {
      alert(resources.getString("JDialogKeyPairGenerator_Error_while"));
      // A failure to seed or to obtain the generator returns null, which makes GenSaveKey skip
      // saving.
      return kp;
    }

    // Exceptions thrown by generateKeyPair itself are not caught in this method.
    kp = kpg.generateKeyPair();
    return kp;
  }



  /** Generates the seed bytes */
  public void generateSeed()  {
    // This local refers to the same shared object as the static field.
    RandomSeed entropySeed = randomSeed();

    if(secureRandom == null) {
      // The first call blocks until 20 seed bytes are available.
      byte seed[] = entropySeed.getBytesBlocking(20, false);
      secureRandom = new SecureRandomAndPad(new SecureRandom(seed));
      if(alternateFlow) {
        // Uses whatever whole bytes are available, capped at 20; for example 100 bits gives 12
        // bytes and 400 bits gives 20.
        int length = entropySeed.getAvailableBits() / 8;
        length = length>20?20:length;
        seed = entropySeed.getBytesBlocking(length);
        secureRandom.setSeed(seed);
      }
    }
    else {
      int length = entropySeed.getAvailableBits() / 8;
      length = length>20?20:length;
      byte []seed = entropySeed.getBytesBlocking(length);
      secureRandom.setSeed(seed);
    }
    // The pad seed is refreshed with 20 more bytes on every call.
    secureRandom.setPadSeed(entropySeed.getBytes(20));
  }

  /** Saves the keypair to a file with given filename */
  private boolean saveKeyPair(KeyPair kp) {

    try  {

      String passphrase = new String(passphraseField.getPassword());
      String fileNameStr = fileNameField.getText();

      String version = "";

      String comment = commentField.getText();
      if (version == null) {
        version = SSH2.getVersionId();
      }
      // The public key file keeps the comment even when the private key file does not.
      SSH2PublicKeyFile pubKey = new SSH2PublicKeyFile(kp.getPublic(), version, comment);

      // With an empty passphrase, the key pair file gets null version and comment.
      if (passphrase == null || passphrase.length() == 0) { // empty or null passphrase
        version = null;
        comment = null;
      }

      SSH2KeyPairFile kpFile = new SSH2KeyPairFile(kp, version, comment);

      // Reseeds just before storing, so the random data used to encrypt the file is freshly mixed.
      generateSeed();
      kpFile.store(expandFileName(fileNameStr), secureRandom, passphrase);

      String pub = fileNameStr + ".pub";
      // Expanding name + ".pub" gives the same prefix as the key file, because the suffix adds no
      // separator.
      pubKey.store(expandFileName(pub), false);

      // getFileName now returns the full path that was written.
      setFileName(expandFileName(fileNameStr));
      generateButton.setEnabled(true);

      // Both passphrase fields are wiped once the key has been stored.
      passphraseField.setText("");
      retypeField.setText("");
      progressBar.setValue(0);
      // After a save, the field moves on to the next free default name.
      setDefaultFileName();
      return true;

    } catch (Exception e)  {
      // Any storage failure is reported and returns false, so result stays Cancel.
      alert(resources.getString("JDialogKeyPairGenerator_Error_while"));
      return false;
    }
  }

  /**
   * Returns the dialog to its first state; it is called on show, on cancel, after generation and
   * on the Generate click that follows a finished key.
   */
  private void resetValues()  {
    generateButton.setEnabled(true);
    setDefaultFileName();
    keyCreated = false;
    // Cleared so that a later Cancel does not delete a key file that was already saved.
    fileOpened = false;
    passphraseField.setText("");
    retypeField.setText("");
    messageArea.setText(keyGeneratedText);
    generateButton.setText(resources.getString("JDialogKeyPairGenerator_Generate"));
    cardLayout.show(cardPanel, "first");

    RandomSeed entropySeed = randomSeed();

    // Starts entropy counting again from zero, so the progress bar must fill afresh before the
    // next key.
    entropySeed.resetEntropyCount();
    progressBar.setValue(0);
    entropySeed.addProgress(progressBar);
  }

  /** Check for the values */
  private boolean checkValues(String p1, String p2, String fileNameStr)  {
    Trace.logInfo("JDialogKeyPairGenerator", "checkValues() filename is " + fileNameStr);
    // An empty passphrase is accepted as long as both fields match.
    if (!p1.equals(p2)) {
      alert(resources.getString("JDialogKeyPairGenerator_Please_give_same"));
      return false;
    }

    if (fileNameStr.length() == 0) {
      alert(resources.getString("JDialogKeyPairGenerator_Filename_empty"));
      return false;
    }

    OutputStream out;
    // Opening the stream creates the file or truncates an existing one; it is closed right away,
    // so this only tests that the path can be written.
    out = getOutput(fileNameStr);

    if (out == null)  {
      Object[] args = { fileNameStr };
      alert(MessageFormat.format(resources.getString("JDialogKeyPairGenerator_Can_not_open"), args));
      return false;
    }
    try  {
      out.close();
    } catch (Exception e)  {
      Trace.logError("JDialogKeyPairGenerator", "Exception in openning key file", e);
    }


    return true;
  }

  /** Returns the OutputStream for the key file name given. */
  private OutputStream getOutput(String fileName)  {
    String n = expandFileName(fileName);
    OutputStream out = null;
    try  {
      out = new FileOutputStream(n);
    } catch (Throwable x)  {
      // Any failure to open, such as a missing directory or no permission, is reported to the
      // caller as null.
      return null;
    }
    return out;
  }

  /** Prefixes the product name when the file name has no path separator. */
  private String expandFileName(String fname)  {
    // A bare name gets the product name put directly in front of it, with no separator. For
    // example, "id" becomes "Valtarex_AVWorksid" outside Windows, resolved against the working
    // directory.
    if (fname.indexOf(File.separator) == -1) {
      fname = productName + fname;
    }
    return fname;
  }

  // ------------------------------------------------------------------------------
  /**
   * Get the product name from the AVWorks branding class.
   */
  String getProductName() {
  try {

    // getString takes two Strings, so both slots hold String.class.
    Class[] params = { String.class, String.class } ;

   Class brandingClass = Class.forName("com.valtarex.avworks.services.AVWorksBranding");
    // getString is static, so it is invoked with a null receiver; the arguments are a key and a
    // default value.
    Method productNameMethod = brandingClass.getMethod("getString", params);
    Object[] args = { new String("DBaseDirectoryName"), new String("Valtarex AVWorks") };
    productName = (String)productNameMethod.invoke(null, args);
  } catch (Exception ex) {
    // branding class not available, fall back to the default product name
    productName = "Valtarex AVWorks";
    // Any reflection failure, whether the class or the method is missing, falls back to the same
    // default name.
    Trace.logInfo("JFrameTelnet", "Could not find Branding class. Using default product name.");
  }
  // outside Windows, use underscores instead of spaces
  if(System.getProperty("os.name").indexOf("Win") == -1) {
    // For example, "Valtarex AVWorks" becomes "Valtarex_AVWorks", which keeps spaces out of the key
    // paths.
    productName = productName.replaceAll(" ", "_");
  }
  // The result is also stored in the productName field as a side effect.
  return productName;
  }

  /**
   * Public and static, so any code can set it; showDialog flips it after closing, and it changes
   * branches in the Generate handler, setBusy, setDefaultFileName and generateSeed.
   */
  public static boolean alternateFlow = false;

  private class ThisWindowListener extends WindowAdapter
  {
    public void windowClosing(WindowEvent e)
    {
      // Closing the window acts like Cancel until startCreationOperation detaches this listener.
      cancelOperation();
    }
  }

  /**
   * Generates and saves the key off the event thread; setBits and setAlg must be called before
   * start.
   */
  class GenSaveKey extends Thread  {

    String algorithm;
    int bits;

    GenSaveKey() {
      algorithm = null;
      bits = 0;
    }
    public void run()  {
      KeyPair k = generateKeyPair(algorithm, bits);

      boolean keyGstatus = false;

      if (k != null)  {
        if (saveKeyPair(k))  {
          keyGstatus = true;
          // Set only when both generation and saving succeed.
          result = 1;
        }
      }

      keyCreated = keyGstatus;

      setCursor(Cursor.getDefaultCursor());
      messageArea.setCursor(Cursor.getDefaultCursor());
      // Hiding the dialog releases the modal setVisible call in showDialog, which then returns.
      setVisible(false);
      // Restores the first card and resets the entropy count, so the next use begins from an empty
      // progress bar.
      resetValues();
    }
    public void setAlg(String alg) {
      algorithm = alg;
    }
    public void setBits(int b) {
      bits = b;
    }

  }
}
