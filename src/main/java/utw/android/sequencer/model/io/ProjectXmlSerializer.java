package utw.android.sequencer.model.io;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import utw.android.sequencer.ProjectEditState;
import utw.android.sequencer.ProjectSnapshot;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.model.SongXmlSerializer;

public final class ProjectXmlSerializer {
	public static final String TAG_MIDSEQUER_PROJECT = "midsequer_project";

	static public void writeProjectTo(ProjectSnapshot project, XmlSerializer serializer) throws IOException {
		serializer.startTag("", TAG_MIDSEQUER_PROJECT);
		ProjectEditStateXmlSerializer.writeProjectEditStateTo(project.getEditState(), serializer);
		SongXmlSerializer.writeSongTo(project.getSong(), serializer);
		serializer.endTag("", TAG_MIDSEQUER_PROJECT);
	}

	private ProjectXmlSerializer(){}

	/**
	 * Parse errors are swallowed: the song is then null, as it is when no "sng" element is read,
	 * and a missing edit state becomes a fresh one.
	 */
	static public ProjectSnapshot readFrom(XmlPullParser parser) {

		ProjectEditState editState = null;
		Song song = null;

		try {
			// Walks every event to END_DOCUMENT; nested readers consume their own subtree, so the
			// loop resumes after each element they handled.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; parser.next(), eventType = parser.getEventType()) {

				String tagName = parser.getName();
				switch (eventType) {
				default:
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					if (ProjectEditStateXmlSerializer.TAG_PROJECT_EDITSTATE.equals(tagName)) {
						editState = new ProjectEditState();
						// The reader stops at the matching end tag, so the outer loop never sees
						// the children as top-level tags.
						new ProjectEditStateXmlSerializer.ProjectEditStateReader().read(tagName, parser, editState);
					} else if ("sng".equals(tagName)) {
						song = new Song();
						new SongXmlSerializer.SongReader().read(tagName, parser, song);
					}
					break;
				}
			}
		} catch (XmlPullParserException e) {
			song = null;
		} catch (IOException e) {
			song = null;
		} catch (NumberFormatException e) {
			song = null;
		} catch (XmlParseException e) {
			e.printStackTrace();
			song = null;
		}

		// ProjectSnapshot always gets a non-null edit state; song stays null if no "sng" element
		// was parsed whole.
		return new ProjectSnapshot(editState != null ? editState : new ProjectEditState(), song);
	}
}
