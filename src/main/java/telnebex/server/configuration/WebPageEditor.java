package telnebex.server.configuration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import telnebex.api.utils.SystemProperties;
import telnebex.server.admin.FileOp;
import telnebex.server.resource.Resource;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.BrowserLauncher;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements an editor for the welcome page html file.
 */

public class WebPageEditor extends JFrame implements ActionListener,HyperlinkListener{

	private static final long serialVersionUID = 1L;
	
	JScrollPane			  scroll;
    JEditorPane           editor;
    JButton               save;
    JButton				  open;
    JLabel 				  status;
    String				  title;
    String				  original;
    File				  html;
    
   /**
    * logger
    */
   private static Log logger = LogFactory.getLog(WebPageEditor.class);
    
   static final  int 		width      = 725;
   static final  int 		height     = 600;

	/**
     *  Constructor for the WebPageEditor object
     */
    public WebPageEditor(File html, String title) {

        this.title = title;
        this.html  = html;
        try {

            // Any failure while building the window is only logged, so the constructor still
            // returns a frame that may be partly built and never made visible, for example when
            // the html file cannot be read.
            init();

        } catch (Exception e) {
            logger.error(e,e);
        }
    }
    
    /**
     *  Sets up the user interface components
     * 
     * @throws Exception
     */
    private void init() throws Exception {
        //Set the java native look and feel if applicable
    	if (SystemProperties.isWindowsPlatform()) {
	        String LaF = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
	        
            try {
                // If the Windows look and feel cannot be set, this is only logged at debug level
                // and Swing keeps its current look and feel.
                UIManager.setLookAndFeel(LaF);
            } catch (Exception e) {
                logger.debug("Warning: UnsupportedLookAndFeel: "+LaF);                
            }
        
    		//Set size
        	setBounds(Swinger.getPosition(width,height));
    	}
    	else{
    		setBounds(new Rectangle(width,height));
    		setLocationRelativeTo(null); // center on the screen
    	}
    	
        //Give the window an icon
        new Resource();
        // Closing from the title bar prompts for unsaved changes and cleans up as the exit button
        // does, then disposes the frame.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                actionPerformed(new ActionEvent(WebPageEditor.this, ActionEvent.ACTION_PERFORMED, "WEBPAGE.CLOSE"));
            }
        });
        setIconImages(Resource.getTelnebexServerIcons());

        //Set window title
        setTitle(title);
        
        //Create a main panel
        JPanel mainPanel = new JPanel();
        
        //Create a panel (not added to the window)
        JPanel p = new JPanel(new GridBagLayout());
        
        JPanel statusBar = new JPanel();
        statusBar.setLayout(new BoxLayout(statusBar, BoxLayout.LINE_AXIS));
        statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
               
        JPanel buttonBar = new JPanel();
        buttonBar.setLayout(new BoxLayout(buttonBar,
 	      BoxLayout.LINE_AXIS));
        buttonBar.add(Box.createHorizontalGlue());
        buttonBar.setBorder(BorderFactory.createEmptyBorder(5,10,5,10));

        // Create the editor
        editor = new JEditorPane();
		// Plain text keeps the HTML source visible and editable as markup instead of rendering it.
		editor.setContentType("text/plain");
		
		//Load file content into editor
		editor.setText(FileOp.fileToString(html.getPath())); 
		//Set a sans-serif font
		editor.setFont(new Font("SansSerif", 0, 12));
		editor.setEditable(true);
		
		//Listen for hyperlink events (they are ignored)
		editor.addHyperlinkListener(this);
						
		//Keep an original copy so we can compare ...
		original = editor.getText();
		
		//Add a scroll pane
        scroll = new JScrollPane(editor);

        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        
		//Add the button to save
		save = new JButton(ServerTranslation.translate("save"));
		// These command strings must match the ones tested in actionPerformed, or the button does
		// nothing.
		save.setActionCommand("WEBPAGE.SAVE");
		save.addActionListener(this);
		save.setEnabled(true);
		buttonBar.add(save);        
		
		buttonBar.add(Box.createRigidArea(new Dimension(10, 0)));

		//Add an open button
		open = new JButton(ServerTranslation.translate(513));
		open.setActionCommand("WEBPAGE.OPEN");
		open.addActionListener(this);
		buttonBar.add(open);
		
		buttonBar.add(Box.createRigidArea(new Dimension(10, 0)));
		
		//Add an exit button
		JButton exit = new JButton(ServerTranslation.translate("menu.exit"));
		exit.setActionCommand("WEBPAGE.CLOSE");
		exit.addActionListener(this);
		buttonBar.add(exit);        
		
		//Add status
		status = new JLabel(html.getPath());
		statusBar.add(status);
        statusBar.add(Box.createHorizontalGlue());    
        
        // The content pane is replaced first so that the BorderLayout set on getContentPane()
        // applies to mainPanel and the CENTER and SOUTH constraints below take effect.
        setContentPane(mainPanel);
        getContentPane().setLayout(new BorderLayout());
        
        mainPanel.add(scroll, BorderLayout.CENTER);
        
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.PAGE_AXIS));
        controlPanel.add(buttonBar, BorderLayout.NORTH);
        controlPanel.add(statusBar, BorderLayout.SOUTH);
        
        mainPanel.add (controlPanel, BorderLayout.SOUTH);
        setVisible(true);
    }
    String 		server 			= "";
    boolean 	catalogChanged 	= false;
    /**
     * Saves editor content to file
     */
    private File save(){
    	return save(false);
    }
    
    private File save(boolean temporary){
    	// A temporary save goes next to the real file as "~" plus its name, so relative links
    	// resolve from the same directory. For example, welcome.html is previewed as
    	// ~welcome.html.
    	File save = temporary ? getTempFile() : html;
		try {
			String source = editor.getText();
			//If editing the lightweight welcome page then resources are in a different dir so we need to adjust the path
			if (temporary && html.getName().equals(TelnebexConfig.getLightWelcomePage().getName())){
				// Only the preview copy of the light welcome page is rewritten, so
				// src="skins/a.gif" becomes src="../skins/a.gif". The editor text and the real
				// file keep the original paths, and only double-quoted src attributes are changed.
				source = StringUtils.replace(source, "src=\"skins/", "src=\"../skins/");
			}
			
			FileOp.writeFile(save, source);
			status.setText("Saved to: " + save);
			
			//Only set this if we are working directly on the html file
			if (!temporary){
				// original moves only after a successful write to the real file, so a failed save
				// still triggers the prompt on close.
				original = editor.getText();//update original if all was well
			}			
		} 
		catch (Exception e){status.setText(e.getMessage());}       	
		// The target file is returned even when the write failed; the failure shows only in the
		// status label.
		return save;    			
    }
    
    private File getTempFile(){
    	return new File(html.getParentFile(), "~"+html.getName());
    }
    
    @Override
    public void actionPerformed(ActionEvent event){
    	String command = event.getActionCommand();
    	logger.debug("Command: " + command);
    	
    	if (command.equals("WEBPAGE.CLOSE")){

        	File save = getTempFile();
        	// The preview copy is removed on every close, whether or not the user saves.
        	if (save.exists()){//clean up !
        		save.delete();
        	}
        	
    		// This compares against the text at load or last save, so edits that are undone back
    		// to that text do not prompt.
    		if (!original.equals(editor.getText())){//user has changed the website		
	    		/* Configure the dialog box question details by setting the text and
	    		 * buttons text */
	    		int answer = JOptionPane.showConfirmDialog(null, 
	    				ServerTranslation.translate(515)+"?",
	    				ServerTranslation.translate(516),
	    				JOptionPane.YES_NO_OPTION);
	    		 //If user wants to save changes
	    		 if (answer == JOptionPane.YES_OPTION){
	    		 	save();
	    		 }
			}
    		// This hides the frame; only the title bar close disposes it.
    		setVisible(false);//finished
    	}       
        else if (command.equals("WEBPAGE.SAVE")){
    	 	save();
    	}
    	else if(command.equals("WEBPAGE.OPEN")){
    		// The preview is written to the temp file so unsaved edits can be viewed without
    		// overwriting the real page; errors from the browser launch are ignored.
    		File tmp = save(true);
    		//open in browser
    	 	try{BrowserLauncher.openURL(tmp.getPath());}
    	 	catch (Exception e){/*ignore*/}
		}	 	
    }

	/**
	 * Hyperlink events are ignored in the editor.
	 */
	@Override
	public void hyperlinkUpdate(HyperlinkEvent arg0) {
	}
    
}
