package is.today.restaurants.foliomodel.parser;

import is.today.restaurants.utils.Version;

/**
 * Package-private, final holder of parser-wide static constants.
 */
final class FolioXmlParserConstants {
    /**
     * The viewer version that is targeted if the targetViewerVersion is not specified.
     */
    final static Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);

}
