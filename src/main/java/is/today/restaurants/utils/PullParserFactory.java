/*
 * Lazily created process-wide holder of an XmlPullParserFactory that hands out new parsers.
 * getInstance is synchronized, so concurrent first calls build a single instance. A failure
 * creating the factory is rethrown unchecked from the constructor.
 */
package is.today.restaurants.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory {

    private static PullParserFactory _instance = null;
    private XmlPullParserFactory _factory = null;

    private PullParserFactory() {
        try {
            _factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }
    }

    synchronized public static PullParserFactory getInstance() {
        if(_instance == null) {
            _instance = new PullParserFactory();
        }
        return _instance;
    }

    /**
     * Each call returns a new parser. The platform Xml parser is preferred, and the factory's
     * parser is used only when that one yields nothing.
     */
    public XmlPullParser buildParser() {
        XmlPullParser parser = null;
        try {
            // Xml.newPullParser may throw an AssertionError; fall back to the factory then.
            try {
                parser = Xml.newPullParser();
            } catch (AssertionError e) {
            }
            if(parser == null) {
                parser = _factory.newPullParser();
            }
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }
        return parser;
    }
}
