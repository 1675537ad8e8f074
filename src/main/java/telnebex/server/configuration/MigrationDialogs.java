package telnebex.server.configuration;

import java.awt.TextArea;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import telnebex.server.translation.ServerTranslation;

/**
 * A collection of dialogs relating to migration
 */
public class MigrationDialogs
{
	/** Main configuration window and parent of the constructed dialogs */
	private ConfigurationTool ct;

	/**
	 * Constructs a new MigrationDialogs object.
	 *
	 * @param _ct Main configuration window
	 */
	public MigrationDialogs(ConfigurationTool _ct) 
	{
		ct = _ct;
	}

    /**
     * Shows a dialog with an import success message
     */
	public void showImportServerSuccessMessage() 
	{
		String title = ServerTranslation.translate("success");
		String message = ServerTranslation.translate("server.import.complete");
		JOptionPane.showMessageDialog(ct, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

    /**
     * Shows a dialog with an export success message
     */
	public void showExportServerSuccessMessage() 
	{
		String title = ServerTranslation.translate("success");
		String message = ServerTranslation.translate("server.export.complete");
		JOptionPane.showMessageDialog(ct, message, title, JOptionPane.INFORMATION_MESSAGE);
	}
	
	/** 
	 * Shows a dialog with an import failure message
	 * 
	 * @param errorMessage Error message to be shown
	 */
	public void showImportServerFailedMessage(String errorMessage) 
	{
		String title = ServerTranslation.translate("import.failure");
		JOptionPane.showMessageDialog(ct, errorMessage, title, JOptionPane.ERROR_MESSAGE);
	}

	/** 
	 * Shows a dialog with an export failure message
	 * 
	 * @param errorMessage Error message to be shown
	 */
	public void showExportServerFailedMessage(String errorMessage) 
	{
		String title = ServerTranslation.translate("export.failure");
		JOptionPane.showMessageDialog(ct, errorMessage, title, JOptionPane.ERROR_MESSAGE);
	}
	
    /**
     * Shows a dialog with a warning that if proceeding the server will be emptied
     * 
     * @return Integer equal to JOptionPane.YES_OPTION if the user wants to proceeds using the server 
     * 			or JOptionPane.NO_OPTION if not
     */
	public int okToEmptyServerDialog() 
	{
		String message = ServerTranslation.translate("server.not.empty.dialog");
		String title = ServerTranslation.translate("warning");
		String yes = ServerTranslation.translate("server.not.empty.dialog.positive");
		String no = ServerTranslation.translate("server.not.empty.dialog.negative");
		Object[] options = {yes, no};
		return JOptionPane.showOptionDialog(	ct, message, title, JOptionPane.YES_NO_OPTION, 
								              	JOptionPane.WARNING_MESSAGE, null, options, options[0]
		);
	}

    /**
     * A dialog that asks the user what type of export he/she want to do
     * 
     * @return An export type that indicates whether the user wants to export 
     * to a zip file or to a folder
     * 
     */
	public ExportType showServerExportTypeDialog()
	{
		String message = "Would you like to export to a zip file or to a folder?\n" +
						 "If your data is larger than 5 GB we recommend exporting to a folder.";
		String title = "Server export";
		String zipFile = "Zip file";
		String folder = "Folder";
		Object[] options = {zipFile, folder};
		int choice = JOptionPane.showOptionDialog(	ct, message, title, JOptionPane.YES_NO_OPTION, 
												JOptionPane.QUESTION_MESSAGE, null, options, options[0]
		);	
		if (choice==1)
			return ExportType.EXPORT_TO_FOLDER;
		else
			return ExportType.EXPORT_TO_ZIP;
	}
	
	/** 
	 * Shows a dialog with an empty server failure message
	 * 
	 * @param errorMessage Error message to be shown
	 */
	public void showEmptyServerFailedMessage(String errorMessage) 
	{
		String title = ServerTranslation.translate("empty.server.failed");	
		JOptionPane.showMessageDialog(ct, errorMessage, title, JOptionPane.ERROR_MESSAGE);
	}
	
	/**
     * Shows an error message dialog box with the given message and title
     * 
     * @param errorMessage Message to be shown
     * @param title Title of the dialog
     * 
     */
	public void showErrorMessage(String errorMessage, String title)
	{
		JOptionPane.showMessageDialog(ct, errorMessage, title, JOptionPane.ERROR_MESSAGE);		
	}
	
	/**
     * Shows an error message dialog box with the given message and title. User can select the error message text though
     * 
     * @param errorMessage Message to be shown
     * @param title Title of the dialog
     * 
     */		
	public void showErrorMessageWithSelectableText(String errorMessage, String title) 
	{
		final JTextArea textArea = new JTextArea();
		textArea.setText(errorMessage);
		textArea.setColumns(80);
		textArea.setOpaque(false);
		textArea.setEditable(false); 
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setSize(textArea.getPreferredSize().width, 20);
	
		JOptionPane.showMessageDialog(null, textArea, title, JOptionPane.ERROR_MESSAGE);		
	}	
	
	/**
     * Shows an error message dialog box with the given message and title in a scrollable text area
     * 
     * @param errorMessage Message to be shown
     * @param title Title of the dialog
     * 
     */	
	public void showErrorMessageWithTextArea(String errorMessage, String title) 
	{
		TextArea textArea = new TextArea(errorMessage, 12, 80, TextArea.SCROLLBARS_VERTICAL_ONLY);
		textArea.setEditable(false);
		JOptionPane.showMessageDialog(null, textArea, title, JOptionPane.ERROR_MESSAGE);		
	}		
}
