/*
 * Declares an empty public class that has no fields or methods.
 */
package utw.android.midsequer;

public class SequencerComponent {
}
