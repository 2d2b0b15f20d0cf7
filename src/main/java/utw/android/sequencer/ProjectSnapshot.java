/*
 * Pairs an edit state with a song, and the getters return those held objects themselves. The
 * no-argument constructor creates fresh ones, while the other stores its arguments as given, null
 * included.
 */
package utw.android.sequencer;

import utw.android.sequencer.model.Song;

/**
* フィールドはインスタンス時に初期化する（isnull 避ける）
*/
public class ProjectSnapshot {
    public ProjectEditState getEditState() { return mEditState; } // ref
    public Song getSong() { return mSong; } // ref

    private final ProjectEditState mEditState;
    private final Song mSong;

    public ProjectSnapshot() {
        mEditState = new ProjectEditState();
        mSong = new Song();
    }

    public ProjectSnapshot(ProjectEditState editState, Song song) {
        mEditState = editState;
        mSong = song;
    }
}
