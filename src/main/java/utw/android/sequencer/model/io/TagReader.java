/*
 * Base for element readers: read starts just after an element's start tag, passes each start tag
 * inside it to processTag, and stops at the end tag named endTagName.
 */
package utw.android.sequencer.model.io;

import org.xmlpull.v1.XmlPullParser;

public abstract class TagReader<T>{
    public final void read(String endTagName, XmlPullParser parser, T target) throws XmlParseException {
        try {
            while (true) {
                parser.next();
                mEventType = parser.getEventType();
                mTagName = parser.getName();

                if (mEventType == XmlPullParser.START_TAG) {
                    processTag(parser, mTagName, target);

                } else if (mEventType == XmlPullParser.END_TAG
                        && endTagName.equals(mTagName)) {
                    break;

                } else if (mEventType == XmlPullParser.END_DOCUMENT) {
                    throw new XmlParseException("Unexpected end of document.", null);
                }
            }

        } catch (Exception e) {
            // Any failure from the parser or from processTag is wrapped here, including the
            // end-of-document exception thrown just above, which becomes the cause.
            throw new XmlParseException("XmlParseException on reading xml.", e);
        }
    }

    public abstract void processTag(XmlPullParser parser, String name, T target) throws Exception;

    private int mEventType;
    private String mTagName;

}
