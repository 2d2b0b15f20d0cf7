/*
 * Keeps a process-wide note copy buffer on the Application object, so any activity can store and
 * fetch it. The buffer is dropped on low memory, and after that the getter returns null until a
 * new buffer is set.
 */
package utw.android.midsequer;

import android.app.Application;

import utw.android.sequencer.model.NoteEventCollection;

public class MidSequerApplication extends Application {

    private NoteEventCollection mCopyNoteBuffer = null;

    public NoteEventCollection getCopyNoteBuffer() {
        return mCopyNoteBuffer;
    }

    public void setCopyNoteBuffer(NoteEventCollection buffer) {
        mCopyNoteBuffer = buffer;
    }

    @Override
    public void onLowMemory() {
        mCopyNoteBuffer = null;
        super.onLowMemory();
    }
}
