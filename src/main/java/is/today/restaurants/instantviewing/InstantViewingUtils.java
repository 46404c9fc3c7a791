/*
 * Fetches article content over HTTP for instant viewing, where a folio's assets come from a remote
 * server instead of local files, and caches that content on disk. Remote paths come either from
 * the current folio held by the injected FolioViewModel or from the ExplodedContentService
 * endpoint setting. Every HttpUtils connection opened here is disconnected, and its stream closed,
 * in a finally block. Downloads end in saveAsset, which overwrites a file from bytes, or
 * blockSaveAsset, which appends from a stream, so streaming callers first delete or skip an
 * existing file.
 */
package is.today.restaurants.instantviewing;

import android.net.Uri;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.model.Folio;
import is.today.restaurants.utils.HttpUtils;
import is.today.restaurants.utils.UriUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.ThreadUtils;
import is.today.restaurants.utils.factories.StreamFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class InstantViewingUtils {

    /**
     * Sent as the Accept header of the manifest request in downloadManifest.
     */
    private static String AcceptTypesXml = "application/vnd.adobe.article+xml;types='raster'";

    @Inject
    SettingsService _settingsService;

    @Inject
    FolioViewModel _folioModel;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    StreamFactory _streamFactory;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    BackgroundExecutor _backgroundExecutor;

    @Inject
    public InstantViewingUtils() {

    }

    /**
     * Checks whether an article is available remotely and can save its manifest. With azLocation
     * A1 and extractedPath 7, the request goes to the endpoint joined with articles/, followed by
     * A1;version=7/resources/article. A successful status marks the response instant-viewable and
     * records that URL. Otherwise, or when the setting is missing or empty, the response keeps its
     * defaults. I/O errors reach the caller after cleanup.
     */
    public ContentProviderLocationReponse downloadManifest(String azLocation, String extractedPath, String destPath) throws IOException {
        HttpURLConnection cn = null;
        InputStream is = null;
        File file = null;

        ContentProviderLocationReponse cplr = new ContentProviderLocationReponse();

        // The old file is removed first because blockSaveAsset appends. A null destPath skips
        // saving, but a successful check still marks the article viewable.
        if (destPath != null) {
            file = new File(destPath);
            if (file.exists()) {
                file.delete();
            }
        }
        try {
            String exploddedContentService = _settingsService.getString("Endpoints/ExplodedContentService");
            if (exploddedContentService != null &&  exploddedContentService.length() > 0) {
                String uri = UriUtils.combinePathParts(exploddedContentService, "articles/");
                String contentPath = uri + azLocation + ";version=" + extractedPath + "/resources/" + "article";
                cn = _httpUtils.createConnection(contentPath, null);
                if (cn != null) {
                    cn.setRequestProperty("Accept", AcceptTypesXml);
                    cn.connect();
                    if (HttpUtils.isHttpSuccessful(cn.getResponseCode())) {
                        if (file != null) {
                            is = cn.getInputStream();
                            blockSaveAsset(is, file);
                        }
                        cplr.setInstantViewable(true);
                        cplr.setFolioLocation(contentPath);
                    }
                }
            }

        } finally {
            if (is != null) {
                is.close();
            }
            if (cn != null) {
                cn.disconnect();
            }
        }
        return cplr;
    }

    /**
     * Reads the whole response into memory in 100 KB chunks. Returns null when no connection is
     * made, the status is not successful or there is no stream. A failure to close the stream is
     * only logged, while other I/O errors propagate.
     */
    public byte[] getArticleAssetForByteArray(String path) throws IOException {
        HttpURLConnection cn = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        int r;

        try {
            cn = _httpUtils.createConnection(path, null);
            if (cn != null) {
                cn.connect();
                if (HttpUtils.isHttpSuccessful(cn.getResponseCode())) {
                    is = cn.getInputStream();
                    if (is != null) {
                        baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[100 * 1024];
                        while ((r = is.read(buffer)) != -1) {
                            baos.write(buffer, 0, r);
                        }
                    }
                }
            }
        }
        finally {
            if( is != null) {
            	try{
            		is.close();
            	}catch(IOException ioe){
            		DpsLog.e(DpsLogCategory.INSTANTVIEWING, ioe, "getArticleAssetForByteArray failed");
            	}
            }
            if (cn != null) {
                cn.disconnect();
            }
        }
        return (baos != null) ? baos.toByteArray() : null;
    }

    /**
     * Returns null when there is no model or no current folio.
     */
    public String getOnDemandDownloadUriAsset(String path) {
        if( _folioModel!=null && _folioModel.getCurrentFolio()!=null ){
        	return _folioModel.getCurrentFolio().getInstantViewingPath(path);
        }
        return null;
    }

    /**
     * The URI stays unchanged unless the current folio is instant-viewable, the URI uses the file
     * scheme and the file is missing on disk. In that case it becomes the folio's remote URL for
     * that path, if there is one.
     */
    public Uri getRemoteUriIfNecessary(Uri uri) {
        Folio folio = _folioModel.getCurrentFolio();
        if (folio != null && folio.isInstantViewable() && uri.getScheme().equalsIgnoreCase("file")) {
            String localPath = uri.getPath();
            File localFile = new File(localPath);
            if (!localFile.exists()) {
                String remoteFile = getOnDemandDownloadUriAsset(localPath);
                if (remoteFile != null) {
                    uri = Uri.parse(remoteFile);
                }
            }
        }
        return uri;
    }

    /**
     * Fetches an asset synchronously and returns its bytes. Returns null on the main thread, when
     * there is no folio or remote path, or when the download fails. The disk copy is written later
     * on the background executor, so the file may not exist yet when this returns.
     */
    public byte[] onDemandDownloadRasterAsset(final String assetPath) {
        byte[] assetBytes = null;
        if (_threadUtils.isMainThread()) {
            DpsLog.e(DpsLogCategory.INSTANTVIEWING, "onDemandDownloadRasterAsset: Cannot be called from Main thread!");
        } else {
            final File file = new File(assetPath);
            if( _folioModel!=null && _folioModel.getCurrentFolio()!=null ){
            	String remoteFile = getOnDemandDownloadUriAsset(assetPath);
            	if (remoteFile != null) {
            		try {
            			assetBytes = getArticleAssetForByteArray(remoteFile);
            			if (assetBytes != null) {
            				final byte[] final_assetBytes = assetBytes;
            				// Cache the downloaded bytes locally without blocking the caller
            				_backgroundExecutor.execute(new Runnable() {
            					@Override
            					public void run() {
            						try {
            							saveAsset(final_assetBytes, file);                    
            						} catch (IOException ioe) {
            							// Deleting the half-written file keeps it from later
            							// passing the existence checks in getRemoteUriIfNecessary
            							// or partDownloadAsset.
            							DpsLog.e(DpsLogCategory.INSTANTVIEWING, "onDemandDownloadRasterAsset: saveAsset failed %s", ioe);
            							if (file.exists()) {
            								file.delete();
            							}                    
            						}
            					}
            				});
            			}
            		} catch (IOException e) {
            			DpsLog.e(DpsLogCategory.INSTANTVIEWING, e, "onDemandDownloadRasterAsset failed");
            			if (file.exists()) {
            				file.delete();
            			}
            		}

            	}
            }       
        }
        return assetBytes;
    }

    /**
     * Streams an asset to disk for the given folio. Returns -1 when there is no remote path, no
     * connection, an unsuccessful status, or an I/O error (the file is then deleted). Returns 0
     * when a copy already existed and was replaced. Otherwise it returns what blockSaveAsset
     * gives, normally the file's length.
     */
    public long backgroundDownloadAsset(Folio folio, String assetPath) {
        HttpURLConnection cn = null;
        InputStream is = null;
        boolean exists;
        long ret = -1;

        File file = new File(assetPath);
        exists = file.exists();
        String remoteFile = folio.getInstantViewingPath(assetPath);
        if (remoteFile != null) {
            try {
                cn = _httpUtils.createConnection(remoteFile, null);
                if (cn != null) {
                    cn.connect();
                    if (HttpUtils.isHttpSuccessful(cn.getResponseCode())) {
                        is = cn.getInputStream();
                        // blockSaveAsset appends, so an old copy is removed first.
                        if (exists)
                            file.delete();
                        ret = blockSaveAsset(is, file);
                        // An asset that was already present reports no new bytes
                        if (exists)
                            ret = 0;
                    }
                }
            } catch (IOException e) {
				DpsLog.e(DpsLogCategory.INSTANTVIEWING, e, "backgroundDownloadAsset failed");
                if (file.exists()) {
                    file.delete();
                }
            } finally {
                if (is != null) {
                	try{
                		is.close();
                	}catch(IOException ioe){
                		DpsLog.e(DpsLogCategory.INSTANTVIEWING, ioe);
                	}
                }
                if (cn != null) {
                    cn.disconnect();
                }
            }
        }

        return ret;
    }

    /**
     * Downloads one part unless dstPath already exists or either string is null; in those cases it
     * returns 0 without making a request. Segments are encoded one by one, so a b/c+d.png becomes
     * a%20b/c%2Bd.png. On an I/O error the partial file is deleted and the exception rethrown.
     */
    public long partDownloadAsset(String dstPath, String baseUrl, String partPath) throws IOException {
        HttpURLConnection cn = null;
        InputStream is = null;
        String remoteFile;
        long ret = 0;
        File file = new File(dstPath);
        if (!file.exists()){
            if ((baseUrl != null) && (partPath != null)){
                try {
                    remoteFile = baseUrl + "/" + urlEncodeParts(partPath, 0);
                    cn = _httpUtils.createConnection(remoteFile, null);
                    if (cn != null) {
                        cn.connect();
                        if (HttpUtils.isHttpSuccessful(cn.getResponseCode())) {
                            is = cn.getInputStream();
                            ret = blockSaveAsset(is, file);
                        }
                    }

                } catch (IOException e) {
					DpsLog.e(DpsLogCategory.INSTANTVIEWING, e, "partDownloadAsset failed");
                    if (file.exists()) {
                    	file.delete();
                    }
                    throw e;
                } finally {
                    if (is != null) {
                    	try{
                    		is.close();
                    	}catch(IOException ioe){
                    		DpsLog.e(DpsLogCategory.INSTANTVIEWING, ioe);
                    	}
                    }
                    if (cn != null) {
                        cn.disconnect();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Encodes each slash-separated segment and rejoins them, dropping segments before startIndex,
     * which is clamped to at least 0. For example, x/y/z with 1 gives y/z, and an index past the
     * end gives an empty string.
     */
    public String urlEncodeParts(String inStr, int startIndex) {
        startIndex = Math.max(0, startIndex);
        final String[] parts = inStr.split("/");
        StringBuilder ret = new StringBuilder();
        if (startIndex < parts.length) {
            ret.append(urlEncode(parts[startIndex]));
            for (int i = startIndex + 1; i < parts.length; ++i) {
                ret.append("/");
                ret.append(urlEncode(parts[i]));
            }
        }
        return ret.toString();
    }

    /**
     * URLEncoder writes a space as + and a literal + as %2B, so replacing every + afterwards turns
     * only spaces into %20, as URL paths expect. If UTF-8 is unsupported, the segment is returned
     * unencoded.
     */
    private String urlEncode(String inStr) {
        final String UTF8 = "UTF-8";
        try {
            String str = URLEncoder.encode(inStr, UTF8);
            return str.replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException ex) {
            return inStr;
        }
    }

    /**
     * Overwrites any existing content. Returns -1 when the bytes are null or the destination has
     * no parent directory, and otherwise the file's length after closing.
     */
    protected long saveAsset(byte[] sourceBytes, File destination) throws IOException {
        long ret = -1;
        OutputStream os = null;
        if (sourceBytes != null) {
            try {
                File parent = destination.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                    destination.createNewFile();
                    os = _streamFactory.createFileOutputStream(destination, false);
                    os.write(sourceBytes);
                }
            } finally {
                if (os != null) {                
                    os.flush();
                    os.close();
                    ret = destination.length();
                }
            }
        }
        return ret;
    }

    /**
     * Appends the stream in 100 KB reads, creating parent directories as needed. The returned
     * length therefore includes any earlier content. Returns -1 when the stream is null or the
     * destination has no parent.
     */
    protected long blockSaveAsset(InputStream source, File destination) throws IOException {
        long ret = -1;
        OutputStream os = null;
        if (null != source) {
            int byteCount = 0;
            try {
                File parent = destination.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                    destination.createNewFile();
                    os = _streamFactory.createFileOutputStream(destination, true);
                    byte[] buffer = new byte[100 * 1024];
                    // A read returning 0 ends the loop as well as -1 at end of stream.
                    do {
                        byteCount = source.read(buffer);
                        if (byteCount > 0)
                            os.write(buffer, 0, byteCount);
                    } while (byteCount > 0);
                }
            } finally {
                if (os != null) {
                    os.flush();
                    os.close();
                    ret = destination.length();
                }
            }
        }
        return ret;
    }
}
