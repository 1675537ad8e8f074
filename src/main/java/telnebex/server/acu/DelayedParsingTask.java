package telnebex.server.acu;

import java.util.Date;
import java.util.TimerTask;

class DelayedParsingTask extends TimerTask{
	private final PolicyEditor policyEditor;
	
	DelayedParsingTask(PolicyEditor policyEditor) {
		this.policyEditor = policyEditor;
	}

	/**
	 * Parses only once the pause since the last edit exceeds MINIMUM_MS_BETWEEN_KEYSTROKES. The
	 * flag is set before parsing, so each change is parsed at most once.
	 */
	public void run() {
		long msTimeInterval = (new Date().getTime() - policyEditor.msTimeWhenEditorTextLastWasChanged);
		if (msTimeInterval > policyEditor.MINIMUM_MS_BETWEEN_KEYSTROKES && !policyEditor.editorTextParsingPerformed) {
			// Parse the text in the policy editor,
			// but only once since the last change of the text.
			policyEditor.editorTextParsingPerformed = true;
			policyEditor.parseEditorText();
		}
	}
}
