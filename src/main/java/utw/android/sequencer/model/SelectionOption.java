/*
 * Six cursor targets, ordered from the previous bar through the selection bounds to the next bar.
 */
package utw.android.sequencer.model;

public enum SelectionOption {
    PREVIOUS_BAR,
    PREVIOUS_BEAT,
    BEGIN_SELECTION,
    END_SELECTION,
    NEXT_BEAT,
    NEXT_BAR
}
