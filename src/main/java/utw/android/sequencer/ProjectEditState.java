/*
 * Holds a project's file name, null until set, and an edited flag, false until set, with plain
 * getters and setters.
 */
package utw.android.sequencer;

public class ProjectEditState {
    public String getFileName() {
        return mFileName;
    }
    public void setFileName(String name) {
        mFileName = name;
    }
    private String mFileName = null;

    public boolean getEdited() {
        return mEdited;
    }
    public void setEdited(boolean edited) {
        mEdited = edited;
    }
    private boolean mEdited = false;
}
