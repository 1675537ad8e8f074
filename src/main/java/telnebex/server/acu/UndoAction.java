/*
 * Undo action tied to the editor's undo manager. It starts disabled, and after each undo it
 * refreshes its own enabled state and label as well as the redo action's, so both match the
 * manager's current history.
 */
package telnebex.server.acu;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.undo.CannotUndoException;

import telnebex.server.translation.ServerTranslation;

class UndoAction extends AbstractAction {

	private final PolicyEditor policyEditor;

	public UndoAction(PolicyEditor policyEditor) {
		super(ServerTranslation.translate("undo"));
		this.policyEditor = policyEditor;
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e) {
		try {
			policyEditor.undo.undo();
		} catch (CannotUndoException ex) {
			// A failed undo is only logged; both states below are still refreshed.
			PolicyEditor.logger.error(ex, ex);
		}
		updateUndoState();
		policyEditor.redoAction.updateRedoState();
	}

	protected void updateUndoState() {
		if (policyEditor.undo.canUndo()) {
			setEnabled(true);
			putValue(AbstractAction.NAME, policyEditor.undo.getUndoPresentationName());
		} else {
			setEnabled(false);
			putValue(AbstractAction.NAME, ServerTranslation.translate("undo"));
		}
	}
}
