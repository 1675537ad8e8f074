package telnebex.util;

import java.util.Iterator;
import java.util.Vector;

import telnebex.api.utils.EventSequence;

/**
 * An EventSequence implementation that reports the lowest wait value (in millis) for a set of
 * EventSequences. If all of the EventSequences are done, it reports -1, if one of them reports 0 then
 * this one is reported
 */
public class AddSequence implements EventSequence {

    Vector _seqs;

    /**
     * Keeps the caller's Vector itself, so later changes to it change what getWait sees.
     */
    public AddSequence(Vector seqs) {
        _seqs = seqs;
    }

    public AddSequence(EventSequence seq1, EventSequence seq2) {
        _seqs = new Vector();
        _seqs.add(seq1);
        _seqs.add(seq2);
    }

    /**
     * @see telnebex.api.utils.EventSequence#getWait()
     */
    public long getWait() {

        //go through all the sequences and find the lowest value
        Iterator i = _seqs.iterator();
        // MAX_VALUE means no wait found yet; waits {-1, 300, 50} give 50, while all -1 or an empty
        // Vector gives -1.
        long minWait = Long.MAX_VALUE;
        while (i.hasNext()) {
            long wait = ((EventSequence) i.next()).getWait();
            if (wait == 0) {
                // Zero wins at once, so the remaining sequences are not queried.
                return 0;
            } else if (wait != -1) {
                if (wait < minWait) {
                    minWait = wait;
                }
            }
        }

        //if no sequence reported a wait time other than -1 then
        //return -1, otherwise return minWait
        if (minWait == Long.MAX_VALUE)
            return -1;
        else
            return minWait;

    }

}
