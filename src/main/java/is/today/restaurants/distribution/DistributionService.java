package is.today.restaurants.distribution;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import dagger.Lazy;

import is.today.restaurants.ViewerExceptionCode;
import is.today.restaurants.auth.AuthenticationProvider;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.SupportedOrientations;
import is.today.restaurants.foliomodel.TargetDimension;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.image.RefCountedBitmap;
import is.today.restaurants.library.operation.exceptions.DistributionException;
import is.today.restaurants.model.DistributionState;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.model.vo.DownloadPriority;
import is.today.restaurants.model.vo.FolioDescriptor;
import is.today.restaurants.model.vo.SectionDescriptor;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.BaseXmlParser;
import is.today.restaurants.utils.HttpUtils;
import is.today.restaurants.utils.SharedPreferencesFactory;
import is.today.restaurants.utils.UriUtils;
import is.today.restaurants.utils.Version;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The app's client of the content server: the library list, a folio's manifest and metadata, the download checks,
 * the cover previews and, when the settings have no AccountId, sign-in as the {@link AuthenticationProvider}.
 * Requests go to the endpoints "Endpoints/FulfillmentOrigin" (lists, checks, sign-in) and "Endpoints/FulfillmentEdge"
 * (previews, parts); the answers are XML. A null result means the request failed. Once signed in, every request to
 * the origin carries the session's ticket; a server that no longer knows it answers 401 INVALID_TICKET, which ends
 * the session. The protocol is described beside the stand-in server, in stubs/server/README.md.
 */
@Singleton
public class DistributionService implements AuthenticationProvider {

    // region Fields

    private static final String PREFERENCES = "DistributionPrefs";
    private static final String TICKET_KEY = "distributionTicket";

    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    /**
     * Lazy: the bitmap factory is only needed for previews, and resolving it while the graph builds this service
     * would pull in the reader's services.
     */
    @Inject Lazy<BitmapFactory> _bitmapFactory;

    private final SharedPreferencesFactory _sharedPreferencesFactory;
    private final SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal;

    /**
     * The session's ticket, null when signed out; read from the preferences on first use.
     */
    private String _ticket = null;
    private boolean _ticketLoaded = false;

    // endregion

    @Inject
    public DistributionService(SignalFactory signalFactory, SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _authenticationChangedSignal = signalFactory.createSignal();
    }

    // region Library

    /**
     * The library list. With the stamp of the last list, an unchanged library answers 304, and the response echoes
     * the stamp. The renditions (a CSV of TargetDimension, e.g. "1024x768") limit the list to folios made for them.
     */
    public GetFoliosResponse getFolios(String lastModified, String renditionsCsv) {
        List<NameValuePair> params = createParams();
        if (!Strings.isNullOrEmpty(lastModified)) {
            params.add(new BasicNameValuePair("lastModified", lastModified));
        }
        if (!Strings.isNullOrEmpty(renditionsCsv)) {
            params.add(new BasicNameValuePair("renditions", renditionsCsv));
        }
        GetFoliosResponse response = requestFolios(params);
        if (response != null && response.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            response.lastModified = lastModified;
        }
        return response;
    }

    /**
     * The renditions of one product, in the form of the library list.
     */
    public GetFoliosResponse getFolio(String productId) {
        List<NameValuePair> params = createParams();
        params.add(new BasicNameValuePair("productId", productId));
        return requestFolios(params);
    }

    /**
     * The folio's sections and parts, with their versions, sizes and MD5s.
     */
    public FolioDescriptor retrieveManifest(Folio folio) {
        return requestFolio(folio, "manifest");
    }

    /**
     * The folio's descriptive fields and those of its articles.
     */
    public FolioDescriptor retrieveMetadata(Folio folio) {
        return requestFolio(folio, "metadata");
    }

    // endregion

    // region Download checks

    /**
     * Whether the publisher's account still allows downloads. False when the server cannot be asked.
     */
    public boolean verifyDownloadAllowed() {
        Answer answer = send(endpoint("Endpoints/FulfillmentOrigin", "downloadAllowed"), createParams(), null, "GET");
        if (answer == null || !HttpUtils.isHttpSuccessful(answer.code)) {
            return false;
        }
        try {
            return BaseXmlParser.convertToBoolean(ResponseParser.openRoot(answer.stream(), "quota").getAttributeValue(null, "downloadAllowed"));
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unreadable answer to the download quota check");
            return false;
        }
    }

    /**
     * Asks the server to grant the download of the folio. Null means not entitled, or no answer.
     */
    public EntitlementVerificationResponse verifyEntitlement(Folio folio) {
        Answer answer = send(folioEndpoint(folio, "verifyEntitlement"), createParams(), null, "POST");
        if (answer == null || !HttpUtils.isHttpSuccessful(answer.code)) {
            DpsLog.w(DpsLogCategory.DISTRIBUTION, "Download of %s not granted: %s", folio, answer);
            return null;
        }
        try {
            return ResponseParser.parseEntitlement(answer.stream());
        } catch (DistributionParserException e) {
            return null;
        }
    }

    /**
     * Sends the nonce of the granted download back once the folio is downloaded; true when the server accepts it.
     */
    public boolean sendDownloadComplete(Folio folio, String nonce) {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("nonce", Strings.nullToEmpty(nonce)));
        Answer answer = send(folioEndpoint(folio, "downloadComplete"), createParams(), form, "POST");
        return answer != null && HttpUtils.isHttpSuccessful(answer.code);
    }

    // endregion

    // region Previews

    /**
     * The URL of the folio's cover preview; it names the preview version, so a new version is a new URL.
     */
    public String getLibraryPreviewURL(Folio folio, Orientation orientation) {
        String edge = _settingsService.getString("Endpoints/FulfillmentEdge");
        if (Strings.isNullOrEmpty(edge)) {
            return null;
        }
        int version = orientation == Orientation.LANDSCAPE ? folio.getLandscapePreviewVersion() : folio.getPortraitPreviewVersion();
        return UriUtils.combinePathParts(edge, "folios/" + Uri.encode(folio.getId()) + "/preview/"
                + orientation.toString().toLowerCase(Locale.US)) + "?version=" + version;
    }

    /**
     * Downloads and decodes the folio's cover preview; blocks. Null on failure.
     */
    public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation) {
        Answer answer = send(getLibraryPreviewURL(folio, orientation), null, null, "GET");
        if (answer == null || !HttpUtils.isHttpSuccessful(answer.code) || answer.body.length == 0) {
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "No %s preview for %s: %s", orientation, folio, answer);
            return null;
        }
        return _bitmapFactory.get().decodeByteArray(answer.body, 0, answer.body.length);
    }

    // endregion

    // region AuthenticationProvider

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    @Override
    public boolean isAuthenticated() {
        return getTicket() != null;
    }

    /**
     * Signs in with the user's name and password; the content server knows no tokens, so the third argument is not
     * used. A refusal throws INVALID_CREDENTIALS; a failure to reach the server throws a temporary exception.
     */
    @Override
    public boolean authenticate(String authId, String password, String secondPassword) throws Exception {
        if (Strings.isNullOrEmpty(authId) || Strings.isNullOrEmpty(password)) {
            throw new DistributionException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty user name or password. ", null, null, 0);
        }
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("user", authId));
        form.add(new BasicNameValuePair("password", password));
        Answer answer = send(endpoint("Endpoints/FulfillmentOrigin", "signIn"), null, form, "POST");

        if (answer == null || answer.code >= 500) {
            DistributionException e = new DistributionException(ViewerExceptionCode.SERVICE_UNAVAILABLE, "Sign-in could not reach the server. ", null, null, answer == null ? 0 : answer.code);
            e.temporary = true;
            throw e;
        }
        if (!HttpUtils.isHttpSuccessful(answer.code)) {
            throw new DistributionException(ViewerExceptionCode.INVALID_CREDENTIALS, "Sign-in refused. ", null, null, answer.code);
        }
        String ticket = ResponseParser.openRoot(answer.stream(), "signIn").getAttributeValue(null, "ticket");
        if (Strings.isNullOrEmpty(ticket)) {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Sign-in gave no ticket. ", null, null, answer.code);
        }
        setTicket(ticket);
        return true;
    }

    /**
     * Ends the session here first, then tells the server.
     */
    @Override
    public void logout() {
        List<NameValuePair> params = createParams();
        if (getTicket() != null) {
            setTicket(null);
            send(endpoint("Endpoints/FulfillmentOrigin", "signOut"), params, null, "POST");
        }
    }

    // endregion

    // region Helpers

    private synchronized String getTicket() {
        if (!_ticketLoaded) {
            _ticket = _sharedPreferencesFactory.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(TICKET_KEY, null);
            _ticketLoaded = true;
        }
        return _ticket;
    }

    /**
     * Stores the ticket (null: signed out) and dispatches a change of the signed-in state.
     */
    private void setTicket(String ticket) {
        boolean wasAuthenticated;
        synchronized (this) {
            wasAuthenticated = getTicket() != null;
            _ticket = ticket;
            _sharedPreferencesFactory.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(TICKET_KEY, ticket).apply();
        }
        if (wasAuthenticated != (ticket != null)) {
            _authenticationChangedSignal.dispatch(ticket != null);
        }
    }

    /**
     * The query parameters every request to the origin carries: the session's ticket when signed in.
     */
    private List<NameValuePair> createParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String ticket = getTicket();
        if (ticket != null) {
            params.add(new BasicNameValuePair("ticket", ticket));
        }
        return params;
    }

    private String endpoint(String setting, String path) {
        String base = _settingsService.getString(setting);
        return Strings.isNullOrEmpty(base) ? null : UriUtils.combinePathParts(base, path);
    }

    private String folioEndpoint(Folio folio, String path) {
        return endpoint("Endpoints/FulfillmentOrigin", "folios/" + Uri.encode(folio.getId()) + "/" + path);
    }

    private GetFoliosResponse requestFolios(List<NameValuePair> params) {
        Answer answer = send(endpoint("Endpoints/FulfillmentOrigin", "folios"), params, null, "GET");
        if (answer == null) {
            return null;
        }
        GetFoliosResponse response = new GetFoliosResponse();
        response.responseCode = answer.code;
        if (HttpUtils.isHttpSuccessful(answer.code)) {
            try {
                ResponseParser.parseFolios(answer.stream(), response);
            } catch (DistributionParserException e) {
                return null;
            }
        } else {
            response.ticketIsExpired = answer.ticketExpired;
        }
        return response;
    }

    private FolioDescriptor requestFolio(Folio folio, String path) {
        Answer answer = send(folioEndpoint(folio, path), createParams(), null, "GET");
        if (answer == null || !HttpUtils.isHttpSuccessful(answer.code)) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, "No %s for %s: %s", path, folio, answer);
            return null;
        }
        try {
            return ResponseParser.parseFolio(answer.stream());
        } catch (DistributionParserException e) {
            return null;
        }
    }

    /**
     * Sends one request and reads the whole answer. Null when there is no endpoint or no answer came. A 401
     * INVALID_TICKET means the server has ended the session: it ends here too.
     */
    private Answer send(String url, List<NameValuePair> query, List<NameValuePair> form, String method) {
        if (url == null) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, "The content server's endpoint is not set");
            return null;
        }
        HttpURLConnection connection = null;
        InputStream stream = null;
        try {
            connection = "POST".equals(method) ? _httpUtils.createConnection(url, query, form, method) : _httpUtils.createConnection(url, query);
            if (connection == null) {
                return null;
            }
            connection.connect();
            Answer answer = new Answer(connection.getResponseCode());
            if (HttpUtils.isHttpError(answer.code)) {
                stream = connection.getErrorStream();
            } else if (answer.code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                stream = connection.getInputStream();
            }
            answer.body = stream != null ? ByteStreams.toByteArray(stream) : new byte[0];
            DpsLog.d(DpsLogCategory.DISTRIBUTION, "%s %s: %d", method, url, answer.code);
            answer.ticketExpired = answer.code == HttpURLConnection.HTTP_UNAUTHORIZED
                    && ViewerExceptionCode.INVALID_TICKET.name().equals(ResponseParser.parseErrorCode(answer.stream()));
            if (answer.ticketExpired) {
                setTicket(null);
            }
            return answer;
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "%s %s failed", method, url);
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // endregion

    // region Types

    /**
     * The answer to a library list request: the HTTP status, the folios (null unless the status is a success), the
     * library's stamp to send with the next request, and whether the server refused the session's ticket.
     */
    public static class GetFoliosResponse {
        public int responseCode;
        public List<FolioDescriptor> descriptors;
        public String lastModified;
        public boolean ticketIsExpired;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("responseCode", responseCode)
                    .add("folios", descriptors == null ? null : descriptors.size())
                    .add("lastModified", lastModified).add("ticketIsExpired", ticketIsExpired).toString();
        }
    }

    /**
     * An HTTP status, the whole body of the answer, and whether it refused the session's ticket.
     */
    private static class Answer {
        final int code;
        byte[] body = new byte[0];
        boolean ticketExpired = false;

        Answer(int code) {
            this.code = code;
        }

        InputStream stream() {
            return new ByteArrayInputStream(body);
        }

        @Override
        public String toString() {
            return "HTTP " + code;
        }
    }

    /**
     * Reads the server's XML answers. A <code>folio</code> element's attributes are FolioDescriptor fields of the
     * same name; its <code>section</code> children are sections and its <code>part</code> children are parts, whose
     * attributes are ArticleDescriptor fields (<code>toc</code> is the TOC thumbnail).
     */
    static class ResponseParser extends BaseXmlParser {

        static XmlPullParser openRoot(InputStream stream, String root) throws XmlPullParserException, IOException {
            XmlPullParser parser = createParser(stream);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, root);
            return parser;
        }

        /**
         * <code>&lt;folios lastModified&gt;&lt;folio/&gt;*&lt;/folios&gt;</code>
         */
        static void parseFolios(InputStream stream, GetFoliosResponse response) throws DistributionParserException {
            try {
                XmlPullParser parser = openRoot(stream, "folios");
                response.lastModified = parser.getAttributeValue(null, "lastModified");
                List<FolioDescriptor> descriptors = new ArrayList<FolioDescriptor>();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if ("folio".equals(parser.getName())) {
                        descriptors.add(readFolio(parser));
                    } else {
                        skipTag(parser);
                    }
                }
                response.descriptors = descriptors;
            } catch (XmlPullParserException e) {
                throw new DistributionParserException(e);
            } catch (IOException e) {
                throw new DistributionParserException(e);
            }
        }

        static FolioDescriptor parseFolio(InputStream stream) throws DistributionParserException {
            try {
                return readFolio(openRoot(stream, "folio"));
            } catch (XmlPullParserException e) {
                throw new DistributionParserException(e);
            } catch (IOException e) {
                throw new DistributionParserException(e);
            }
        }

        /**
         * <code>&lt;entitlement downloadCompleteNonce&gt;&lt;folio/&gt;&lt;/entitlement&gt;</code>
         */
        static EntitlementVerificationResponse parseEntitlement(InputStream stream) throws DistributionParserException {
            try {
                XmlPullParser parser = openRoot(stream, "entitlement");
                EntitlementVerificationResponse response = new EntitlementVerificationResponse();
                response.downloadCompleteNonce = parser.getAttributeValue(null, "downloadCompleteNonce");
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if ("folio".equals(parser.getName())) {
                        response.folioDescriptor = readFolio(parser);
                    } else {
                        skipTag(parser);
                    }
                }
                if (response.folioDescriptor == null) {
                    throw new DistributionParserException("An entitlement without its folio");
                }
                return response;
            } catch (XmlPullParserException e) {
                throw new DistributionParserException(e);
            } catch (IOException e) {
                throw new DistributionParserException(e);
            }
        }

        /**
         * The code of <code>&lt;error code&gt;message&lt;/error&gt;</code>; null if the body is not one.
         */
        static String parseErrorCode(InputStream stream) {
            try {
                return openRoot(stream, "error").getAttributeValue(null, "code");
            } catch (Exception e) {
                return null;
            }
        }

        private static FolioDescriptor readFolio(XmlPullParser parser) throws XmlPullParserException, IOException, DistributionParserException {
            FolioDescriptor folio = new FolioDescriptor();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String name = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);
                try {
                    setFolioField(folio, name, value);
                } catch (IllegalArgumentException e) {
                    throw new DistributionParserException("Bad folio " + name + " [" + value + "]");
                } catch (ParseException e) {
                    throw new DistributionParserException("Bad folio " + name + " [" + value + "]");
                }
            }
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if ("section".equals(parser.getName())) {
                    SectionDescriptor section = new SectionDescriptor();
                    section.name = Strings.nullToEmpty(parser.getAttributeValue(null, "name"));
                    String version = parser.getAttributeValue(null, "serverVersion");
                    try {
                        section.serverVersion = version == null ? null : Integer.valueOf(version);
                    } catch (NumberFormatException e) {
                        throw new DistributionParserException("Bad section serverVersion [" + version + "]");
                    }
                    folio.sectionDescriptors.add(section);
                    skipTag(parser);
                } else if ("part".equals(parser.getName())) {
                    folio.articleDescriptors.add(readPart(parser));
                } else {
                    skipTag(parser);
                }
            }
            return folio;
        }

        private static void setFolioField(FolioDescriptor folio, String name, String value) throws ParseException {
            switch (name) {
                case "id": folio.id = value; break;
                case "productId": folio.productId = value; break;
                case "issueId": folio.issueId = value; break;
                case "magazineTitle": folio.magazineTitle = value; break;
                case "folioNumber": folio.folioNumber = value; break;
                case "description": folio.description = value; break;
                case "issueTitle": folio.issueTitle = value; break;
                case "subpath": folio.subpath = value; break;
                case "filter": folio.filter = value; break;
                case "formatVersion": folio.formatVersion = Version.fromString(value); break;
                case "targetViewerVersion": folio.targetViewerVersion = Version.fromString(value); break;
                case "orientation": folio.orientation = SupportedOrientations.fromString(value); break;
                case "targetDimensions": folio.targetDimensions = TargetDimension.fromString(value); break;
                case "isRightBinding": folio.isRightBinding = convertToBoolean(value); break;
                case "isFree": folio.isFree = convertToBoolean(value); break;
                case "hasSections": folio.hasSections = convertToBoolean(value); break;
                case "date": folio.date = parseDateString(value); break;
                case "coverDate": folio.coverDate = parseDateString(value); break;
                case "lastUpdated": folio.lastUpdated = parseDateString(value); break;
                case "downloadSize": folio.downloadSize = Long.valueOf(value); break;
                case "serverVersion": folio.serverVersion = Integer.valueOf(value); break;
                case "portraitPreviewVersion": folio.portraitPreviewVersion = Integer.valueOf(value); break;
                case "landscapePreviewVersion": folio.landscapePreviewVersion = Integer.valueOf(value); break;
                case "distributionState": folio.distributionState = DistributionState.fromString(value); break;
                default: break;
            }
        }

        private static ArticleDescriptor readPart(XmlPullParser parser) throws XmlPullParserException, IOException, DistributionParserException {
            ArticleDescriptor part = new ArticleDescriptor();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String name = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);
                try {
                    switch (name) {
                        case "id": part.id = value; break;
                        case "serverId": part.serverId = value; break;
                        case "serverVersion": part.serverVersion = Integer.valueOf(value); break;
                        case "index": part.index = Integer.valueOf(value); break;
                        case "downloadSize": part.downloadSize = Long.valueOf(value); break;
                        case "uncompressedSize": part.uncompressedSize = Long.valueOf(value); break;
                        case "md5": part.md5 = value; break;
                        case "section": part.section = value; break;
                        case "downloadPriority": part.downloadPriority = DownloadPriority.fromString(value); break;
                        case "title": part.title = value; break;
                        case "description": part.description = value; break;
                        case "author": part.author = value; break;
                        case "kicker": part.kicker = value; break;
                        case "toc": part.tocThumbnail = value; break;
                        case "hideFromToc": part.hideFromToc = convertToBoolean(value); break;
                        case "isAdvertisement": part.isAdvertisement = convertToBoolean(value); break;
                        default: break;
                    }
                } catch (NumberFormatException e) {
                    throw new DistributionParserException("Bad part " + name + " [" + value + "]");
                }
            }
            if (part.id == null) {
                throw new DistributionParserException("A part without an id");
            }
            skipTag(parser);
            return part;
        }
    }

    // endregion
}
