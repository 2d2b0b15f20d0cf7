/*
 * Kinds of song edit; isAvailable is true only for Add and Update.
 */
package utw.android.sequencer.model;

public enum SongEditType {
    Unknown, Add, Remove, Update;

    public boolean isAvailable() {
        return this == Add || this == Update;
    }
}
