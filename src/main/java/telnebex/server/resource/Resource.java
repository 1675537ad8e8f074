/*
 * Loads the server's splash image and its three window icons from resources stored beside this
 * class, all five in one pass the first time either getter needs them. getTelnebexServerIcons
 * hands back the icon images from largest to smallest. If that list ends up empty, it holds the
 * default icon of a fresh JFrame instead.
 */
package telnebex.server.resource;

import java.awt.Image;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class Resource {

    private static ImageIcon splash;
    private static ImageIcon redIcon;
    private static ImageIcon smallYellowTelnebexIcon;
    private static ImageIcon mediumYellowTelnebexIcon;
    private static ImageIcon bigYellowTelnebexIcon;

    /**
     * Loads all five fields together. Each getter calls this only while its own checked field is
     * null, so later calls reuse the loaded icons.
     */
    private static void setUp(){

	splash = new ImageIcon(Resource.class.getResource("splash.jpg"));

	redIcon = new ImageIcon(Resource.class.getResource("iconred.gif"));

	smallYellowTelnebexIcon = new ImageIcon(Resource.class.getResource("TelnebexIconSmall.png"));

	mediumYellowTelnebexIcon = new ImageIcon(Resource.class.getResource("TelnebexIconMedium.png"));

	bigYellowTelnebexIcon = new ImageIcon(Resource.class.getResource("TelnebexIconLarge.png"));
    }

    public static ImageIcon getSplash(){
	if(null == splash){
	    setUp();
	}
	return splash;
    }

    public static List<? extends Image> getTelnebexServerIcons(){

	LinkedList<Image> iconList = new LinkedList<Image>();
	// Only the small icon is tested as the marker that loading has happened.
	if(null==smallYellowTelnebexIcon)setUp();

	// The list is built big, then medium, then small.
	if(null != bigYellowTelnebexIcon){
	    iconList.add(bigYellowTelnebexIcon.getImage());
	}

	if(null != mediumYellowTelnebexIcon){
	    iconList.add(mediumYellowTelnebexIcon.getImage());
	}

	if(null != smallYellowTelnebexIcon){
	    iconList.add(smallYellowTelnebexIcon.getImage());
	}

	// A new JFrame's getIconImage supplies a fallback entry, so the caller never gets an empty
	// list.
	if(iconList.size()<1){
	    JFrame tmpWindow = new JFrame();
	    iconList.add(tmpWindow.getIconImage());
	}

	return iconList;
    }
    

}
