/*
 * Writes a project's edit state as an "editstate" element with "filename" and "edited" children,
 * and reads it back through a TagReader subclass that gets called at each child start tag. A null
 * file name is written as empty text, and the reader turns empty or missing text back into null,
 * so the file name round-trips.
 */
package utw.android.sequencer.model.io;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import utw.android.sequencer.ProjectEditState;

public class ProjectEditStateXmlSerializer {

	public static final String TAG_PROJECT_EDITSTATE = "editstate";
	private static final String TAG_FILENAME = "filename";
	private static final String TAG_EDITED = "edited";

	static public void writeProjectEditStateTo(ProjectEditState editState, XmlSerializer serializer) throws IOException {
		
		serializer.startTag("", TAG_PROJECT_EDITSTATE);
		serializer.startTag("", TAG_FILENAME);
		String fileName = editState.getFileName();
		serializer.text(fileName != null ? fileName : "");
		serializer.endTag("", TAG_FILENAME);

		serializer.startTag("", TAG_EDITED);
		serializer.text(editState.getEdited() ? "true" : "false");
		serializer.endTag("", TAG_EDITED);		
		
		serializer.endTag("", TAG_PROJECT_EDITSTATE);
	}

	private ProjectEditStateXmlSerializer(){}

    static public class ProjectEditStateReader extends TagReader<ProjectEditState> {

        @Override
        public void processTag(XmlPullParser parser, String name, ProjectEditState target) throws Exception {

            // processTag is called at a start tag, so next() moves to the content; for an empty
            // element that is the end tag, whose getText() is null.
            if (TAG_FILENAME.equals(name)) {
                parser.next();
                String fileName = parser.getText();
                if (fileName != null && fileName.length() == 0) {
                    fileName = null;
                }
                target.setFileName(fileName);

            } else if (TAG_EDITED.equals(name)) {

                parser.next();
                String editString = parser.getText();

                // Anything but the exact text "true", including missing text, reads as false.
                target.setEdited("true".equals(editString));
            }
        }
    }
}
