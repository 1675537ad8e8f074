/*
 * Shows a modal progress dialog with a message label, a progress bar and an optional cancel
 * button, and lets a long-running task update it and poll for cancellation. A caller starts it
 * with startProgressDialog or one of the start helpers, feeds it through setStatusText, checks
 * isCanceled, and closes it with endProgressDialog. The dialog field is the shared state: non-null
 * means a dialog is built, and most update methods do nothing while it is null, not yet visible or
 * canceled. The modal show and the dispose are both queued on the Swing event thread, so they run
 * in the order they were requested.
 */
package telnebex.server.configuration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import telnebex.server.translation.ServerTranslation;

import net.java.dev.designgridlayout.DesignGridLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProgressDialog extends JFrame implements ActionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Built lazily by startProgressDialog and set back to null by endProgressDialog, which is the
     * signal for every other method to stop touching the widgets.
     */
    private JDialog dialog;

    private JProgressBar progressBar;

    private JButton cancelButton;

    private JLabel label;

    /**
     * Set only by the cancel button or setCanceled. It is reset only when a new dialog is built,
     * and while it is true the status, message and cancel-enable setters are skipped.
     */
    private boolean isCanceled = false;

    private static Log logger = LogFactory.getLog(ProgressDialog.class);

    /**
     * Uses the translated "please.wait" text as the window title.
     */
    public void startProgressDialog(String message, JFrame parent,
                                    boolean useCancelButton) {
        String title = ServerTranslation.translate("please.wait");
        startProgressDialog(message, title, parent, useCancelButton);
    }

    public void startProgressDialog(String message, String title,
                                    JFrame parent, boolean useCancelButton) {

        // The widgets are built only once per dialog, so a second call before endProgressDialog
        // reuses them and only updates the title and message. The useCancelButton flag on that
        // later call has no effect.
        if (null == dialog) {
            // create the dialog
            dialog = new JDialog(parent, title);
            dialog.setModal(true);
            JPanel panel = new JPanel();
            Border empty = BorderFactory.createEmptyBorder(10, 10, 10, 10);
            panel.setBorder(empty);
            panel.setBounds(100, 100, 300, 300);

            new DesignGridLayout(this);

            label = new JLabel(message);

            panel.add(label, "0, 0");

            // The bar starts indeterminate on a 0 to 100 range with the translated "working" text.
            // setStatusText with bounds later switches it to determinate.
            progressBar = new JProgressBar(0, 100);
            progressBar.setIndeterminate(true);
            String statusMessage = ServerTranslation.translate("working");
            progressBar.setString(statusMessage);
            progressBar.setPreferredSize(new Dimension(275, 20));
            progressBar.setStringPainted(true);
            progressBar.setValue(0);
            panel.add(progressBar, "0, 2");

            // Only when this is true does cancelButton exist, and setCanCancel and actionPerformed
            // use it. Every start helper in this class passes true.
            if (useCancelButton) {
                cancelButton = new JButton();
                cancelButton.setText("Cancel");
                cancelButton.setActionCommand("cancel");
                cancelButton.addActionListener(this);

                panel.add(cancelButton, "0, 4, r");
            }
            dialog.getContentPane().add(panel, BorderLayout.CENTER);
            isCanceled = false;
        }

        // With DO_NOTHING_ON_CLOSE the window's close control does not dismiss the dialog, so it
        // goes away only through endProgressDialog.
        dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // center on parent
        dialog.setLocationRelativeTo(parent);
        if (!(dialog.isVisible())) {
            final JDialog shown = dialog;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // skipped when endProgressDialog came first
                            if (shown == dialog) {
                                shown.setVisible(true);
                            }
                        }
                    });
                }
            });

            t.setPriority(Thread.MIN_PRIORITY);
            // The dialog is modal, so showing it blocks; it is shown on the event thread, in order
            // with endProgressDialog
            t.start();
        }

        dialog.setTitle(title);
        // setMessageText only changes the label once the dialog is visible. On a first call the
        // show is still queued, so the label keeps the text given to the constructor.
        setMessageText(message);
        dialog.pack();
    }

    /**
     * Clearing the field at once turns later status calls into no-ops and cancels a pending show.
     * The dispose is queued behind any show already on the event thread.
     */
    public void endProgressDialog() {
        if (null != dialog) {
            final JDialog closed = dialog;
            dialog = null;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    closed.dispose();
                }
            });
        }
    }
    
    /**
     * Puts the bar back into indeterminate mode with the given text. It is ignored until the
     * dialog is visible and after cancellation.
     */
    public void setStatusText(String text) {
        if (null != dialog && dialog.isVisible()  && (!isCanceled)) {
            progressBar.setString(text);
            setIndeterminate();
            dialog.pack();
        }
    }

    /**
     * Switches to a determinate bar. For example, ("copying", 0, 10, 3) sets the range to 0..10
     * and the value to 3, so the bar is 30% full.
     */
    public void setStatusText(String text, int min, int max, int val) {
        if (null != dialog && dialog.isVisible() && (!isCanceled)) {
            progressBar.setString(text);
            setDeterminate(min, max);
            setProgress(val);
            dialog.pack();
        }
    }

    private void setMessageText(String text) {
        if (null != dialog && dialog.isVisible() && (!isCanceled)) {
            label.setText(text);
            dialog.pack();
        }

    }

    /**
     * Emptying cannot be canceled, so the button is shown but disabled.
     */
    public void startEmptyServerDialog(JFrame parent) {
        String statusText = ServerTranslation.translate("emptying.server");
        String message = ServerTranslation.translate("removing.data");
        startProgressDialog(message, parent, true);
        setStatusText(statusText);
        setCanCancel(false);
    }

    public void startImportServerProgressDialog(JFrame parent, String fileName) {
        String message = ServerTranslation.translate("importing.server")
                + " " + fileName;
        String statusText = ServerTranslation.translate("copying.files");
        startProgressDialog(message, parent, true);
        setStatusText(statusText);
        setCanCancel(true);
    }

    /**
     * No status text is set here, so the bar keeps showing the translated "working" text.
     */
    public void startExportServerProgressDialog(JFrame parent, String fileName) {
        String message = ServerTranslation.translate("exporting.server") + " "
                + fileName;
        startProgressDialog(message, parent, true);
        setCanCancel(true);
    }

    public void startRestartServerProgressDialog(JFrame parent) {
        String message = ServerTranslation.translate("restarting.server");
        String statusText = ServerTranslation.translate("restarting.server");
        startProgressDialog(message, parent, true);
        setStatusText(statusText);
        setCanCancel(false);
    }

    public void startConnectingProgressDialog(JFrame parent) {
        String message = ServerTranslation.translate("connecting.to.server");
        String statusText = ServerTranslation.translate("connecting");
        startProgressDialog(message, parent, true);
        setStatusText(statusText);
        setCanCancel(false);
    }

    public void setCanCancel(boolean canCancel) {
        if (null != dialog && (!isCanceled)) {
            cancelButton.setEnabled(canCancel);
        }
    }

    /**
     * After a cancel, the flag stays true and the button stays disabled. The status and message
     * setters stop working, so the task must poll isCanceled and then call endProgressDialog.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("cancel")) {
            isCanceled = true;
            cancelButton.setEnabled(false);
            progressBar.setString(ServerTranslation.translate("canceling"));
            label.setText("");
            setIndeterminate();
            dialog.pack();
        }
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    /**
     * Takes effect only while the dialog is visible. Before the show or after endProgressDialog
     * the flag is left as it was.
     */
    public void setCanceled(boolean canceled) {
        if (null != dialog && dialog.isVisible()) {
            isCanceled = canceled;
        }
    }

    private void setIndeterminate() {
        if (!progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(true);
        }        
    }

    private void setDeterminate(int min, int max) {
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
        }
        // The bounds are written only when they differ, so repeated updates with the same range
        // just move the value.
        if (progressBar.getMinimum() != min
                || progressBar.getMaximum() != max) {
            progressBar.setMinimum(min);
            progressBar.setMaximum(max);
        }
    }

    private void setProgress(int value) {
        // setStatusText always calls setDeterminate first, so this guard only matters if the call
        // order changes.
        if (progressBar.isIndeterminate()) {
            logger.warn("Attempted to set progress on indeterminate progressbar");
            return;
        }
        progressBar.setValue(value);
    }
}
