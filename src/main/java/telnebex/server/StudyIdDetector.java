/*
 * Works as a character-by-character state machine with two partial-match counters. Outside a bag
 * it matches "<r:Bag"; inside, it matches "/fStudy/" to enter a study id and keeps checking for
 * "</r:Bag>" on every character, with bagTagWordIndex reused for both the start and end tags. A
 * mismatch resets a counter to 0 without re-testing the same character, so "<<r:Bag" is not
 * recognised.
 */
package telnebex.server;

// Fed one character at a time; reports whether the current position lies in a study id inside an r:Bag element.
public class StudyIdDetector {

    private final char[] wordBeforeStudyId = "/fStudy/".toCharArray();
    private final char[] bagTagStartWord = "<r:Bag".toCharArray();
    private final char[] bagTagEndWord = "</r:Bag>".toCharArray();

    private int bagTagWordIndex = 0;
    private int wordBeforeStudyIdIndex = 0;
    private boolean weAreInsideABag = false;
    private boolean weAreInsideAStudyId = false;

    public boolean studyIdDetected() {
        return weAreInsideAStudyId;
    }

    public void processNextChar(char c) {
        if (weAreInsideABag) {
            processCharInsideBagTag(c);
        } else {
            processPotentialBagTagStartChar(c);
        }
    }

    private void processCharInsideBagTag(char c) {
        // The flag turns true on the character that completes "/fStudy/" and stays true through
        // letters, digits, '.', '-' and '_'; e.g. in /fStudy/ab1" it is true from the last '/' up
        // to 'b' and '1', and cleared by the quote.
        if (weAreInsideAStudyId) {
            processPotentialStudyIdEndChar(c);
        } else {
            processPotentialStudyIdStartChar(c);
        }

        // Runs even while inside a study id; since '<' is not a legal id character, "</r:Bag>"
        // always ends the id before it can end the bag.
        processPotentialBagTagEndChar(c);
    }

    private void processPotentialStudyIdEndChar(char c) {
        if (!isLegalStudyIdChar(c)) {
            weAreInsideAStudyId = false;
            wordBeforeStudyIdIndex = 0;
        }
    }

    private boolean isLegalStudyIdChar(char c) {
        String legalChars = "abcdefghijklmnopqrstuvwxyz.ABCDEFGHIJKLMNOPQRSTUVWXYZ-1234567890_";
        int index = legalChars.indexOf(c);
        return index >= 0;
    }

    private void processPotentialStudyIdStartChar(char c) {
        if (wordBeforeStudyId[wordBeforeStudyIdIndex] == c) {
            wordBeforeStudyIdIndex++;

            if (wordBeforeStudyIdIndex >= wordBeforeStudyId.length) {
                weAreInsideAStudyId = true;
                wordBeforeStudyIdIndex = 0;
            }
        } else {
            wordBeforeStudyIdIndex = 0;
        }
    }

    private void processPotentialBagTagEndChar(char c) {
        if (bagTagEndWord[bagTagWordIndex] == c) {
            bagTagWordIndex++;

            if (bagTagWordIndex >= bagTagEndWord.length) {
                weAreInsideABag = false;
                bagTagWordIndex = 0;
            }
        } else {
            bagTagWordIndex = 0;
        }
    }

    private void processPotentialBagTagStartChar(char c) {
        if (bagTagStartWord[bagTagWordIndex] == c) {
            bagTagWordIndex++;

            if (bagTagWordIndex >= bagTagStartWord.length) {
                weAreInsideABag = true;
                // Resetting on entry lets the same counter start matching "</r:Bag>" from its
                // first character.
                bagTagWordIndex = 0;
            }
        } else {
            bagTagWordIndex = 0;
        }
    }
}
