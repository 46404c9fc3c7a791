/*
 * Loads the bundled application settings resource into a map. getSettings opens the raw resource,
 * and the nested parser walks the Settings root into its Android element. There it flattens nested
 * elements into slash-joined keys with trimmed text values, records which of GooglePlay, Amazon or
 * Samsung appears under Marketplace, and collects Rendition attributes as TargetDimension objects
 * under SupportedRenditions. A missing resource, a parse error and an I/O error are each logged,
 * and whatever was read before the failure is returned.
 */
package is.today.restaurants.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import is.today.restaurants.R;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.TargetDimension;
import is.today.restaurants.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class LocalSettingsReader {
	
    private Context _context;
    
    @Inject
    public LocalSettingsReader(Context context) {
        _context = context;
    }

	/**
	 * Each call builds a new map. Values are strings, except SupportedRenditions, which holds a
	 * Collection of TargetDimension.
	 */
	public Map<String, Object> getSettings() {
        HashMap<String, Object> settings = new HashMap<String, Object>();
        try {
            AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(R.raw.application_settings), settings);
        } catch (Resources.NotFoundException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        }
        
		return settings;
	}

    private static class AppSettingsXmlParser extends BaseXmlParser {
		/**
		 * Read settings from application-settings.xml into the supplied Map object.
		 * 
		 * @param stream Input source, in this case the application-settings.xml resource.
		 * @param settings Map object to be populated with settings.
		 * @throws XmlPullParserException
		 * @throws IOException
		 */
		public static void parseAppSettingsXml(InputStream stream, Map<String, Object> settings) throws XmlPullParserException, IOException {
			XmlPullParser parser = createParser(stream);
	        parser.nextTag();

			try {
				// Iteration starts on the root start tag, where nextTag left the parser. Matching
				// Settings just moves on to its children, and the loop stops at the first END_TAG
				// it reaches.
				for (int evtType=parser.getEventType(); evtType != XmlPullParser.END_TAG; evtType=parser.next()) {
					if (parser.getEventType() != XmlPullParser.START_TAG)
						continue;
					
					String tagName = parser.getName();
					// The "Settings" root tag is stepped into; its "Android" child holds the settings.
					if ("Settings".equals(tagName)) {
						continue;
					} else if ("Android".equals(tagName)) {
						processAndroidTag(parser, settings);
					} else {
						skipTag(parser);
					}
				}
			} finally {
				if (stream != null)
					try { stream.close(); } catch(Exception ignored) {}
			}
		}
		
		private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings) throws XmlPullParserException, IOException {
			// This steps past the Android start tag, so processSubTag begins with its children and
			// does not treat Android itself as a setting.
			parser.next();
			processSubTag(parser, settings, "");
		}
		
		private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String prefix) throws XmlPullParserException, IOException {
			for (int evtType=parser.getEventType(); evtType != XmlPullParser.END_TAG; evtType=parser.next()) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				
				String tagName = parser.getName();
				
				// A Rendition under a SupportedRenditions prefix also feeds the rendition list,
				// and it is still handled as an ordinary tag afterwards.
				if(prefix.startsWith("SupportedRenditions") && tagName.equals("Rendition"))
					processRenditionTag(parser, settings);
				
				// Non-empty text marks a leaf stored under the prefix plus the tag name; empty
				// text marks a group, which is recursed into with the prefix extended by the name
				// and a slash. Example: a group Foo containing Bar with text x yields key
				// "Foo/Bar" = "x". A GooglePlay tag under the "Marketplace/" prefix sets
				// Marketplace to "GooglePlay".
				String tagValue = readXmlTextNoFail(parser).trim();
				if (prefix.startsWith("Marketplace") && (tagName.equals("GooglePlay") || tagName.equals("Amazon") || tagName.equals("Samsung"))) {
					settings.put("Marketplace", tagName);
				}
				
				if (!Strings.isNullOrEmpty(tagValue)) {
					settings.put(prefix.concat(tagName), tagValue);
				} else {
					processSubTag(parser, settings, prefix.concat(tagName + "/"));
				}
			}
		}
		
		
		@SuppressWarnings("unchecked")
		private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings)
		{
			String shortEdgeStr = parser.getAttributeValue(null, "ShortEdge");
			String longEdgeStr = parser.getAttributeValue(null, "LongEdge");
			// A rendition lacking either edge attribute is ignored without logging.
			if(shortEdgeStr == null || longEdgeStr == null)
				return;
	
			Integer shortEdge = Ints.tryParse(shortEdgeStr);
			Integer longEdge = Ints.tryParse(longEdgeStr);
			// Ints.tryParse returns null for non-numeric text, so such renditions are dropped as
			// well.
			if(shortEdge == null || longEdge == null)
				return;
			
			// The list is created on the first valid rendition and stored in the map, so later
			// renditions append to the same collection.
			Collection<TargetDimension> renditions = (Collection<TargetDimension>) settings.get("SupportedRenditions"); 
			if(renditions == null)
			{
				renditions = new ArrayList<TargetDimension>();
				settings.put("SupportedRenditions", renditions);
			}
	
			try
			{
				// The long edge comes first here. If the constructor rejects the pair, the
				// exception is logged and only that rendition is dropped.
				TargetDimension td = new TargetDimension(longEdge, shortEdge);
				renditions.add(td);
			}
			catch(IllegalArgumentException ex)
			{
				DpsLog.e(DpsLogCategory.SETTINGS, ex);
			}
		}
	}
}
