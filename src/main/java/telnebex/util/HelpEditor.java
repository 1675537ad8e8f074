/*
 * A Swing window that shows HTML help pages in a read-only editor pane, with back and forward
 * buttons, an address field and a status line. Pages opened by link, address field or constructor
 * go through setURL, which loads the page and records it in the story history at index position.
 * Back and forward only move position and reload through getURL, leaving the history unchanged.
 */
package telnebex.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.log4j.Logger;

public class HelpEditor extends JFrame{
    private static Logger logger = Logger.getLogger(HelpEditor.class);

	public static int WIDTH = 600;
	public static int HEIGHT = 400;

	JEditorPane _view = new JEditorPane();
	JTextField _commandLine = new JTextField();
	
	public HelpEditor(String url){
		super("Help");

		// Closing the window only hides it, so the same frame can be shown again.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				HelpEditor.this.setVisible(false);
			}
		});
		
		createPanel();

		// Any failure on the first page is swallowed, so the frame is still built and usable.
		try{
			setURL(toURL(url));			
		}catch(Exception e){
		}

	}

	JButton back = new JButton("Back");
	JButton fwd = new JButton("Forward");
	JLabel status = new JLabel("Help");
	void createPanel(){
		getContentPane().setLayout(new BorderLayout());
		JPanel _commandBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JPanel _statusBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JScrollPane scrollPane = new JScrollPane(_view);

		fwd.setEnabled(false);
		_commandBar.add(back);

		_commandBar.add(fwd);
       		_commandBar.add(_commandLine);
		_statusBar.add(status);

       		back.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				back();
			}
		});
       		fwd.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				forward();
			}
		});


		_view.setEditable(false);
		_view.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate( HyperlinkEvent event )
			{
				// Event types are compared by their string form. Hovering shows the link's URL in
				// the status bar, and activating it navigates and adds to history.
				if ( event.getEventType().toString().equals( "EXITED" ) || event.getEventType().toString().equals( "ENTERED" ) )
					writeStatus( "E:" + event.getURL().toString() );
				if ( event.getEventType().toString().equals( "ACTIVATED" ) )
					setURL(event.getURL() );
			}
		});

		getContentPane().add( scrollPane, BorderLayout.CENTER);
		getContentPane().add( _commandBar, BorderLayout.NORTH );
		getContentPane().add( _statusBar, BorderLayout.SOUTH );

		_commandLine.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					URL newURL = new URL(ae.getActionCommand());
					setURL(newURL);
				} catch (MalformedURLException mue) {
					logger.error(mue, mue);
				}
			}
		});
		setSize(WIDTH,HEIGHT);
	}

	void writeStatus(String msg){
		status.setText( msg );
	}

	/**
	 * This is the index in story of the page shown; -1 means nothing has been recorded yet.
	 */
	int position = -1;
	void back(){
		if(position<0)
			return;
		// At the first entry, back stays at 0 and just reloads that page.
		if(position != 0)
			position--;
		fwd.setEnabled(true);
		getURL((URL)story.elementAt(position));			
		
	}
	void forward(){
		// There is no later entry when position is the last index. For example, with size 3 and
		// position 2, 4 > 3, so nothing happens.
		if(position+2>story.size())
			return;
		position++;
		getURL((URL)story.elementAt(position));
	}

	Vector story = new Vector();
	/**
	 * This loads and displays a page without touching history; back and forward rely on that.
	 */
	public void getURL(URL newURL){
		try{
    		logger.debug("URL " + newURL + "\n");
			_view.setPage(newURL);
			_commandLine.setText(newURL.toExternalForm());
			writeStatus( newURL.toExternalForm());
		} catch (IOException ioe) {
			logger.error(ioe, ioe);
		} catch (Exception e) {
			logger.error(e, e);
		}		
	}
	public void setURL(URL newURL) {
		try {
			logger.debug("URL " + newURL);
			_view.setPage(newURL);
			_commandLine.setText(newURL.toExternalForm());
			writeStatus( newURL.toExternalForm());

			// History is updated only after setPage succeeds, since a thrown exception skips these
			// steps. For example, with [A,B,C] and position 1 after one Back, opening D sets
			// position to 2, setSize(2) drops C, and the list becomes [A,B,D].
			position++;
			story.setSize(position);
			story.add(position,newURL);
		} catch (IOException ioe) {
			logger.error(ioe, ioe);
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	URL toURL(String path)
	{ URL url = null;
		try
		{ logger.debug("new path: " + path);
	        url = new URL(path);
	        return url;
		}
		catch (MalformedURLException ex)
	  { try
      { String fs = System.getProperty("file.separator");
        if (fs.length() == 1)
        { char sep = fs.charAt(0);
          if (sep != '/') path = path.replace( sep, '/');
          if (path.charAt(0) != '/') path = '/' + path;
        }
        path = "file://" + path;
        logger.debug("path: " + path);
		    url = new URL(path);
      }
      catch (Exception e)
      { logger.error(e, e);
        return null;
      }
      logger.debug("url: " + url.toString());
      return url;
		}
	}
}
