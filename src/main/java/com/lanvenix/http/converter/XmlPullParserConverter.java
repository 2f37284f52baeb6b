package com.lanvenix.http.converter;

import android.util.Xml;

import com.lanvenix.http.cache.Data;

import java.io.IOException;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Converts data using the {@link android.util.Xml XmlPullParser}.
 *
 * @param <Result>
 */
public abstract class XmlPullParserConverter<Result> implements IDataConverter<Result> {

    /*
    (non-Javadoc)
    @see com.lanvenix.http.converter.IDataConverter#convert(com.lanvenix.http.cache.Data)
     */
    @Override
    public Result convert(final Data data) throws Exception {
        // Declared outside the try so the finally block can close it; it stays null if
        // getInputStreamReader throws, hence the null check there.
        InputStreamReader reader = null;
        try {
            reader = data.getInputStreamReader();
            final XmlPullParser parser = Xml.newPullParser();
            // Runs before setInput so subclasses can set parser features before any input is
            // attached.
            configureParser(parser);
            parser.setInput(reader);
            // Skips the prolog and whitespace so convertXmlFeed always starts on the root
            // START_TAG; throws if the first significant event is not a tag.
            parser.nextTag();

            return convertXmlFeed(parser);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Receives the parser on the root start tag. The reader is closed as soon as this returns or
     * throws, so the parser must not be kept for later use.
     */
    protected abstract Result convertXmlFeed(final XmlPullParser parser) throws Exception;

    /**
     * Called prior to beginning parsing. Sub-classes should override this method is additional configuring of the parser is required.
     *
     * @param parser the XmlPullParser
     * @throws Exception
     */
    protected void configureParser(final XmlPullParser parser) throws Exception {
        // no-op
    }

    /**
     * Skips all child tags until the parser reaches the current tag's END_TAG. e.g., if parser is parked on a "a", parser will advance to "/a".
     *
     * @param parser the xml parser
     * @throws XmlPullParserException
     * @throws IOException
     * @throws IllegalStateException if the parser is not currently on a start tag
     */
    public static void skipTag(final XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException("XmlPullParser must currently be on a start tag");
        }

        // Depth counter that starts one above the start tag: each START_TAG adds one and each
        // END_TAG removes one, so the loop stops on the matching end tag. Example: on <a> at depth
        // 2, i is 3; <b> makes it 4, </b> 3, </a> 2, and the loop stops on </a>.
        final int level = parser.getDepth();
        int i = level + 1;
        while (i != level) {
            parser.next();
            final int tag = parser.getEventType();
            if (tag == XmlPullParser.END_TAG) {
                --i;
            } else if (tag == XmlPullParser.START_TAG) {
                ++i;
            }
        }
    }

    /**
     * Advances the parser by 1 step and returns the text found there. If the next event is a text element, the parser is then advanced to the
     * following tag. e.g., &lt;tag&gt;<--------- the parser's current event should be on "tag".
     *
     * @param parser the xml parser
     * @return the text of the current tag, or an empty string if the tag has no text element
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static String getXmlString(final XmlPullParser parser) throws IOException, XmlPullParserException {
        return getXmlString(parser, "");
    }

    /**
     * Advances the parser by 1 step and returns the text found there. If the next event is a text element, the parser is then advanced to the
     * following tag. e.g., &lt;tag&gt;<--------- the parser's current event should be on "tag".
     *
     * @param parser   the xml parser
     * @param emptyVal the default string value to use if the current tag does not have a text element.
     * @return the text of the current tag, or <tt>emptyVal</tt> if the tag has no text element
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static String getXmlString(final XmlPullParser parser, final String emptyVal) throws IOException, XmlPullParserException {
        String result = emptyVal;
        // For <tag/> or a tag whose first child is an element, the parser stays on that event and
        // emptyVal is returned. After text it moves to the next tag, and nextTag throws if
        // anything else follows.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Determines whether the two names of the XML tags are equal.
     *
     * @param left  the first XML tag (e.g., the value from {@link XmlPullParser#getName()}
     * @param right the second XML tag
     * @return <tt>true</tt> if the tags are equal; <tt>false</tt> otherwise
     */
    public static boolean isTagNameEqual(final String left, final String right) {
        // Same result as equals alone. Both names must be non-null, or a NullPointerException is
        // thrown.
        return left.hashCode() == right.hashCode() && left.equals(right);
    }
}
