/*
 * Action bound to one fixed policy file: performing it passes that file's absolute path to the
 * editor's setFile.
 */
package telnebex.server.acu;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

class LoadPolicyAction extends AbstractAction {
    PolicyEditor parent;
    File policyFile;


    public LoadPolicyAction(PolicyEditor parent, String title, File policyFile) {
    	super(title);
    	this.parent = parent;
    	this.policyFile = policyFile;
    }

    public void actionPerformed(ActionEvent e) {
    	parent.setFile(policyFile.getAbsolutePath());
    }
}
