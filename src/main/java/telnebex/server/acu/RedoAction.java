/*
 * Redo action over the editor's shared undo manager. After each redo it refreshes both its own
 * state and the editor's undo action, so enabled flags and labels follow the manager.
 */
package telnebex.server.acu;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.undo.CannotRedoException;

import telnebex.server.translation.ServerTranslation;

class RedoAction extends AbstractAction {
        private final PolicyEditor policyEditor;

        public RedoAction(PolicyEditor policyEditor) {
        	super(ServerTranslation.translate("redo"));
        	this.policyEditor = policyEditor;
        	// Stays disabled until updateRedoState finds something to redo.
        	setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
        	try {
               	policyEditor.undo.redo();
        	} catch (CannotRedoException ex) {
        		// A failed redo is only logged; both actions are still refreshed below.
        		PolicyEditor.logger.error(ex, ex);
        	}
        	updateRedoState();
        	policyEditor.undoAction.updateUndoState();
        }

        protected void updateRedoState() {
           	if (policyEditor.undo.canRedo()) {
           		setEnabled(true);
           		// The label comes from the manager's presentation name; otherwise it falls back to
           		// the translated "redo".
           		putValue(Action.NAME, policyEditor.undo.getRedoPresentationName());
           	} else {
           		setEnabled(false);
           		putValue(Action.NAME, ServerTranslation.translate("redo"));
           	}
        }
}
