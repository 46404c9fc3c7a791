/*
 * Shared helpers for pull-parser based XML readers: creating a parser over a stream, reading an
 * element's text and converting it to int, long or boolean, skipping whole subtrees, and parsing
 * timestamps with numeric or Z offsets. The read helpers expect the parser on an element's start
 * tag; the conversions map null text to defaults. One shared date formatter is used only through
 * the synchronized parseDateString.
 */
package is.today.restaurants.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser {

    /**
     * Pattern Z accepts offsets such as +0200 and zone names such as GMT, so parse first rewrites
     * the two other forms: a trailing Z becomes GMT, and a colon before the last two digits is
     * dropped, so +02:00 becomes +0200. Locale.US keeps parsing independent of the device locale.
     */
    private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US){
        @Override
        public Date parse(String string, ParsePosition position) {
            if (string.endsWith("Z")){
                // A trailing "Z" is replaced by "GMT" so the time zone pattern can parse it
                string = string.substring(0, string.length() - 1) + "GMT";
                return super.parse(string, position);
            }

            // Time zones formatted as "+02:00" are turned into "+0200" by removing the ":"
            string = string.replaceFirst(":(?=[0-9]{2}$)","");
            return super.parse(string, position);
        }
    };

    /**
     * Namespace processing is off, so prefixed names are reported as written; the null encoding
     * lets the parser detect it from the stream.
     */
    protected static XmlPullParser createParser(InputStream stream) throws XmlPullParserException {
        XmlPullParser result = PullParserFactory.getInstance().buildParser();
        result.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        result.setInput(stream, null);
        return result;
    }

    /**
     * Expects the parser on a start tag. If the next event is text, it is returned and the parser
     * moves to the following tag, normally the end tag; any other event, such as the end tag of an
     * empty element, gives null.
     */
    protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {
       String result = null;
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Turns the null from an empty element into an empty string.
     */
    protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = readXmlText(parser);
        if (text == null) {
            text = "";
        }
        return text;
    }

    /**
     * An empty element gives 0; non-numeric text throws NumberFormatException.
     */
    protected static int readTextAsInt(XmlPullParser parser) throws XmlPullParserException, IOException {
        return convertToInt(readXmlText(parser));
    }

    protected static boolean readTextAsBoolean(XmlPullParser parser) throws XmlPullParserException, IOException {
        return convertToBoolean(readXmlText(parser));
    }

    protected static boolean readTextAsBoolean(XmlPullParser parser, boolean valueForEmpty) throws XmlPullParserException, IOException {
        return convertToBoolean(readXmlText(parser), valueForEmpty);
    }

    /**
     * Must be called on a START_TAG, which depth counts as 1; it returns once the matching END_TAG
     * is consumed, so <a><b/></a> goes 1, 2, 1, 0. Text events leave depth unchanged.
     */
    protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                --depth;
                break;
            case XmlPullParser.START_TAG:
                ++depth;
                break;
            }
        }
    }

    /**
     * Null gives defaultValue; any other text, even an empty string, goes to parseLong and throws
     * NumberFormatException if it is not a number.
     */
    public static long convertToLong(String text, long defaultValue) {
        long result = defaultValue;
        if (text != null) {
            result = Long.parseLong(text);
        }
        return result;
    }

    /**
     * Same rule as convertToLong: only null falls back to defaultValue.
     */
    public static int convertToInt(String text, int defaultValue) {
        int result = defaultValue;
        if (text != null) {
            result = Integer.parseInt(text);
        }
        return result;
    }

    public static int convertToInt(String text) {
        return convertToInt(text, 0);
    }

    public static boolean convertToBoolean(String text) {
        return convertToBoolean(text, false);
    }

    /**
     * Only the exact lowercase text true gives true; True, 1 or an empty string give false, and
     * only null yields valueForEmpty.
     */
    public static boolean convertToBoolean(String text, boolean valueForEmpty) {
        boolean result = false;
        if (text != null) {
            result = text.equals("true");
        }
        else {
            result = valueForEmpty;
        }
        return result;
    }

    /**
     * Null or "" returns null instead of throwing. Other unparseable text throws ParseException.
     * Synchronized: the one SimpleDateFormat is not thread-safe, and parsers run on several threads.
     */
    public static synchronized Date parseDateString(String dateString) throws ParseException {
        if (dateString == null || dateString.isEmpty()) {
            return null;
        }
        return _dateParser.parse(dateString);
    }
}
