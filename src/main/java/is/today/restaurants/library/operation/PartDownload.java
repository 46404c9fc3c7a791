/*
 * Downloads one folio part's package, checks it and unpacks it, then records the part as
 * installed. doWork runs four phases in a fixed order: download, validate, extract and install.
 * Between phases it calls checkForInterruption, so a pause waits there and a cancel or suspension
 * stops before the next phase starts. Each phase reports through new Progress copies built by
 * cloneForUpdate. The temp file is found through the part and _key, both here and in cleanUp, and
 * its path is persisted before any byte is fetched, so a restarted operation picks up the same
 * file.
 */
package is.today.restaurants.library.operation;

import is.today.restaurants.ViewerExceptionCode;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.folioview.cache.ArticleCacheUtilities;
import is.today.restaurants.library.operation.exceptions.DistributionException;
import is.today.restaurants.library.operation.exceptions.PartDownloadException;
import is.today.restaurants.logging.LoggingService;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.FolioPart;
import is.today.restaurants.model.vo.ArticleInstallationDescriptor;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.HttpUtils;
import is.today.restaurants.utils.UriUtils;
import is.today.restaurants.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * Downloads one part of a folio: a GET of the part's package into its temp file, resumed with a
 * byte range when the temp file already holds some of it, an MD5 check against the manifest, and
 * the extraction of the package into the part's root. The part is then ready to be parsed and
 * installed; an article also gets its cached article data. Not persisted: an interrupted part
 * resumes from its (persisted) temp file.
 */
public class PartDownload extends Operation<PartDownload.Progress>
{
//==============================================================================
//  Static Fields
//==============================================================================
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Progress is reported at most once per this many bytes, and at the end of each phase.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Name of the manifest inside an extracted article's root; install hands it to the article
     * cache post-processing, and other part types never read it.
     */
    private static final String ARTICLE_MANIFEST_FILENAME = "Folio.xml";

//==============================================================================
//  Fields
//==============================================================================
    @Inject HttpUtils _httpUtils;
    /**
     * Supplies the fulfillment edge used to build the part URL and the integrator id sent with
     * every logged client event.
     */
    @Inject SettingsService _settingsService;
    /**
     * Every file stream, the MD5 digest and the zip stream used here come from this factory.
     */
    @Inject StreamFactory _streamFactory;
    @Inject FileUtils _fileUtils;
    @Inject ArticleCacheUtilities _articleCacheUtilities;
    @Inject LoggingService _loggingService;

    /**
     * Source of the size, MD5, temp file, root and installed state, and the object install writes
     * the new state back to.
     */
    private final FolioPart<?> _part;

//==============================================================================
//  Constructors
//==============================================================================
    PartDownload(FolioPart<?> part)
    {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
        _part = part;
        // The total starts at the manifest size. download may fill it in later from Content-Length
        // when that size is zero or less.
        _progress = new Progress(part.getDownloadSize());
    }

    /**
     * The part becomes the owner only here, once the operation manager has given this operation
     * its id, so the part registers it under that id.
     */
    @Override
    public void postConstruct()
    {
        super.postConstruct();
        setOwner(_part);
    }

//==============================================================================
//  Operation Implementation
//==============================================================================
    @Override
    protected void doWork() throws Throwable
    {
        File tempFile;
        try
        {
            // doWork and cleanUp both ask for the temp file with the same _key, so they find the
            // same file.
            tempFile = _part.getTempFile(_key);
            // The temp file's path is stored with the part, so a restart resumes into it.
            _part.persist();
        }
        catch(IOException e)
        {
            throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to create the temp file for " + _part, e);
        }

        // The order matters: validate needs the complete file, extract runs only on a package
        // whose MD5 matched, and install runs only after extraction finished.
        download(tempFile);
        checkForInterruption();
        validate(tempFile);
        checkForInterruption();
        extract(tempFile);
        checkForInterruption();
        install();

        // The temp file is removed only once install has succeeded. If an earlier phase throws, it
        // stays on disk for the next attempt. A failed delete only warns, because the part is
        // already installed by then.
        if(tempFile.exists() && !tempFile.delete())
        {
            DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to delete the temp file [%s] of %s", tempFile, _part);
        }
    }

    /**
     * A cancelled download deletes what it has fetched; any other stop keeps the temp file so the
     * next download resumes from it.
     */
    @Override
    protected void cleanUp()
    {
        // Pauses, suspensions and errors keep the partial file, so only a cancel starts the next
        // download from zero.
        if(isCancelled())
        {
            try
            {
                File tempFile = _part.getTempFile(_key);
                if(tempFile.exists())
                {
                    tempFile.delete();
                }
            }
            catch(IOException e)
            {
                DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to delete the temp file of %s", _part);
            }
        }
    }

//==============================================================================
//  Methods
//==============================================================================
    /**
     * Fetches the part into the temp file, from the byte after the last one already there. A pause
     * closes the connection; once resumed the download continues with a new byte range.
     */
    private void download(File tempFile) throws Throwable
    {
        // Built once; every pass of the loop below requests the same URL.
        final String url = getPartUrl();
        // A size of zero or less counts as unknown. It then stays unknown unless a response
        // carries a Content-Length.
        long expectedSize = _part.getDownloadSize();

        // The loop runs again after a refused range and after a resume from an interruption. It
        // returns after a pass that reads to the end, or when the file is already complete.
        while(true)
        {
            // The bytes already on disk set the range start. For example, 300000 bytes of a
            // 1000000-byte package means the request starts at byte 300000.
            long offset = tempFile.length();
            updateProgress(getProgress().cloneForUpdate(expectedSize > 0 ? expectedSize : null, offset, null, null));
            // A file longer than expected also skips the network. The MD5 check then rejects it if
            // its bytes are wrong.
            if(expectedSize > 0 && offset >= expectedSize)
            {
                // Everything was fetched before; the MD5 check decides whether it is usable.
                return;
            }

            // The offset is passed so the request asks only for the bytes after those already on
            // disk.
            HttpURLConnection connection = _httpUtils.createConnection(url, null, offset);
            if(connection == null)
            {
                throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Unable to open a connection to " + url);
            }

            // Set inside the read loop but handled after the finally block, so the streams are
            // closed and the connection dropped before the operation waits or throws.
            boolean interrupted = false;
            InputStream in = null;
            OutputStream out = null;
            try
            {
                connection.connect();
                int status = connection.getResponseCode();

                // 416 is HTTP Range Not Satisfiable. It is retried only when a range was sent;
                // with offset 0 it falls through to the failure branch below. The continue still
                // runs the finally block, and the next pass sees an empty file and requests from
                // byte 0.
                if(status == 416 && offset > 0)
                {
                    // The range starts past the end of the package, so the temp file is not a
                    // prefix of it: start over.
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "Range %d- refused for %s, downloading it again", offset, _part);
                    truncate(tempFile);
                    continue;
                }

                // The status and response message are logged before throwing, so the client event
                // carries what the server answered.
                if(!HttpUtils.isHttpSuccessful(status))
                {
                    logArticleError(LoggingService.ClientEventErrorType.failureResponse, LoggingService.ClientEventUnderlyingReason.RequestFailed,
                        String.valueOf(status), null, null, createPayload(connection, status, url));
                    throw new DistributionException(ViewerExceptionCode.FULFILLMENT_ERROR, "Download of " + _part + " failed. ",
                        null, connection.getURL(), status);
                }

                // A server that ignores the range sends the whole package again.
                boolean append = offset > 0 && HttpUtils.canSupportRange(status);
                // Counts the bytes in the file, not the bytes received. When appending to 300000
                // bytes, it starts at 300000. On a full resend, the file is rewritten and the
                // count starts at 0.
                long downloaded = append ? offset : 0L;
                if(expectedSize <= 0 && connection.getContentLength() > 0)
                {
                    // For a ranged reply, Content-Length covers only the rest: 300000 already on
                    // disk plus 700000 sent gives 1000000. The value is kept for later passes of
                    // the loop.
                    expectedSize = downloaded + connection.getContentLength();
                }

                in = connection.getInputStream();
                // The append flag decides whether the bytes extend the temp file or rewrite it,
                // which keeps downloaded equal to the file's length.
                out = createOutputStream(tempFile, append);
                byte[] buffer = new byte[BUFFER_SIZE];
                // Remembers the count at the last report. With a 64 KiB step, reports go out near
                // 65536, 131072 and so on.
                long reported = downloaded;
                int read;
                while((read = in.read(buffer)) != -1)
                {
                    write(out, buffer, read, tempFile);
                    downloaded += read;
                    if(downloaded - reported >= PROGRESS_STEP)
                    {
                        reported = downloaded;
                        updateProgress(getProgress().cloneForUpdate(expectedSize > 0 ? expectedSize : null, downloaded, null, null));
                    }
                    // Checked after each buffer, so a pause stops within one buffer. Everything
                    // written so far stays in the file.
                    if(wasInterrupted())
                    {
                        interrupted = true;
                        break;
                    }
                }
                // Closed here rather than in finally so a failed flush becomes a
                // PartDownloadException. Setting out to null keeps finally from closing it again.
                close(out, tempFile);
                out = null;
                // Final report for this pass, sent whatever the step throttling held back.
                updateProgress(getProgress().cloneForUpdate(expectedSize > 0 ? expectedSize : null, downloaded, null, null));

                // A size mismatch is only logged; the MD5 check decides whether the file is used.
                // An interrupted pass is partial by design, so it is not checked.
                if(!interrupted && expectedSize > 0 && downloaded != expectedSize)
                {
                    logArticleError(LoggingService.ClientEventErrorType.incompleteDownload, LoggingService.ClientEventUnderlyingReason.ArticleSizeMismatch,
                        null, String.valueOf(expectedSize), String.valueOf(downloaded), null);
                }
            }
            catch(IOException e)
            {
                // Connect and read failures are logged with the URL and raised as a network error.
                // The partial temp file stays, so a later attempt resumes from it.
                LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                payload.message = e.toString();
                payload.requestUrl = url;
                logArticleError(LoggingService.ClientEventErrorType.failureResponse, LoggingService.ClientEventUnderlyingReason.ArticleDownloadFailed,
                    null, null, null, payload);
                throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Download of " + _part + " from " + url + " failed", e);
            }
            finally
            {
                // Runs on every exit, including the 416 retry; out is already null when it was
                // closed normally.
                closeQuietly(in);
                closeQuietly(out);
                connection.disconnect();
            }

            // After a resume, the next pass measures the file again and asks only for the missing
            // bytes.
            if(interrupted)
            {
                // Waits while paused and throws when cancelled or suspended; after a resume the
                // loop asks for the rest with a byte range.
                checkForInterruption();
                continue;
            }
            return;
        }
    }

    /**
     * Compares the MD5 of the temp file with the manifest's. A mismatch deletes the temp file, so
     * the next attempt fetches the part from the start.
     */
    private void validate(File tempFile) throws Throwable
    {
        // Taken before reading, to report the file as fully validated at the end.
        long size = tempFile.length();
        String expectedMd5 = _part.getMd5();
        // Without a manifest MD5 there is nothing to compare, so the whole file is reported as
        // validated at once.
        if(expectedMd5 == null || expectedMd5.length() == 0)
        {
            updateProgress(getProgress().cloneForUpdate(null, null, null, size));
            return;
        }

        MessageDigest digest;
        try
        {
            // A missing algorithm is reported under the MD5 code, the same code as a mismatch.
            digest = _streamFactory.getMD5Digest();
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5, "MD5 is not available to check " + _part, e);
        }

        InputStream in = null;
        try
        {
            in = _streamFactory.createFileInputStream(tempFile, BUFFER_SIZE);
            byte[] buffer = new byte[BUFFER_SIZE];
            long validated = 0L;
            long reported = 0L;
            int read;
            while((read = in.read(buffer)) != -1)
            {
                digest.update(buffer, 0, read);
                validated += read;
                if(validated - reported >= PROGRESS_STEP)
                {
                    reported = validated;
                    updateProgress(getProgress().cloneForUpdate(null, null, null, validated));
                }
                // wasInterrupted is the quick check. checkForInterruption then waits through a
                // pause or throws, and after a resume reading continues on the same open stream.
                if(wasInterrupted())
                {
                    checkForInterruption();
                }
            }
        }
        catch(IOException e)
        {
            throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to read " + tempFile + " of " + _part, e);
        }
        finally
        {
            closeQuietly(in);
        }

        // toHex produces lowercase digits, and equalsIgnoreCase also accepts a manifest MD5
        // written in uppercase.
        String actualMd5 = toHex(digest.digest());
        if(!actualMd5.equalsIgnoreCase(expectedMd5))
        {
            // Deleted so the next attempt does not resume onto bad bytes; its offset becomes 0.
            tempFile.delete();
            logArticleError(LoggingService.ClientEventErrorType.incompleteDownload, LoggingService.ClientEventUnderlyingReason.MD5Mismatch,
                null, null, null, null);
            throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5,
                "MD5 of " + _part + " is " + actualMd5 + " instead of " + expectedMd5);
        }
        updateProgress(getProgress().cloneForUpdate(null, null, null, size));
    }

    /**
     * Unzips the package into the part's root. Extraction progress counts the package bytes read.
     */
    private void extract(File tempFile) throws Throwable
    {
        File root = _part.getRoot();
        // An existing root is reused, and files from the package are written over files of the
        // same name.
        if(!root.isDirectory() && !root.mkdirs())
        {
            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to create " + root + " for " + _part);
        }

        StreamFactory.MonitoredInputStream monitored;
        try
        {
            // The monitored stream counts compressed package bytes read, which is what extraction
            // progress reports.
            monitored = _streamFactory.createMonitoredFileInputStream(tempFile, BUFFER_SIZE);
        }
        catch(IOException e)
        {
            logArticleError(LoggingService.ClientEventErrorType.extraction, LoggingService.ClientEventUnderlyingReason.CannotOpenArchive,
                null, null, null, null);
            throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Unable to open " + tempFile + " of " + _part, e);
        }

        ZipInputStream zip = _streamFactory.createZipInputStream(monitored);
        int entries = 0;
        try
        {
            byte[] buffer = new byte[BUFFER_SIZE];
            long reported = 0L;
            // Canonical paths resolve ".." segments, so an entry such as "../x" lands outside the
            // root and is refused. Adding the separator stops a sibling directory like "rootX"
            // from passing the prefix test.
            String rootPath = root.getCanonicalPath();
            ZipEntry entry;
            while((entry = zip.getNextEntry()) != null)
            {
                // Directory entries count too. Zero entries afterwards means the file was not read
                // as a zip at all.
                entries++;
                File target = _fileUtils.createFile(root, entry.getName());
                String targetPath = target.getCanonicalPath();
                if(!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator))
                {
                    throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION,
                        "Entry " + entry.getName() + " of " + _part + " is outside " + root);
                }
                if(entry.isDirectory())
                {
                    if(!target.isDirectory() && !target.mkdirs())
                    {
                        throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to create " + target);
                    }
                    continue;
                }

                // Parent directories are made here because a zip may list files without listing
                // their directories.
                File parent = target.getParentFile();
                if(parent != null && !parent.isDirectory() && !parent.mkdirs())
                {
                    throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to create " + parent);
                }

                OutputStream out = createOutputStream(target, false);
                try
                {
                    int read;
                    // Within a zip stream, read returns -1 at the end of the current entry, not at
                    // the end of the package.
                    while((read = zip.read(buffer)) != -1)
                    {
                        write(out, buffer, read, target);
                    }
                    close(out, target);
                    out = null;
                }
                finally
                {
                    closeQuietly(out);
                }

                // Progress is checked once per file, so one large entry reports only after it is
                // fully written.
                if(monitored.getBytesRead() - reported >= PROGRESS_STEP)
                {
                    reported = monitored.getBytesRead();
                    updateProgress(getProgress().cloneForUpdate(null, null, reported, null));
                }
                // Interruptions are honoured between entries. A pause keeps the zip open and
                // continues with the next entry.
                if(wasInterrupted())
                {
                    checkForInterruption();
                }
            }
        }
        catch(IOException e)
        {
            logArticleError(LoggingService.ClientEventErrorType.extraction, LoggingService.ClientEventUnderlyingReason.ArchiveUnpackingFailed,
                null, null, null, null);
            throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Unable to extract " + tempFile + " of " + _part, e);
        }
        finally
        {
            // Closing the ZipInputStream also closes the monitored file stream beneath it.
            closeQuietly(zip);
        }

        // A ZipInputStream usually returns no entry for data that is not a zip, so an empty result
        // is treated as a bad package rather than an empty part.
        if(entries == 0)
        {
            logArticleError(LoggingService.ClientEventErrorType.extraction, LoggingService.ClientEventUnderlyingReason.CannotOpenArchive,
                null, null, null, null);
            throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, tempFile + " of " + _part + " is not a package");
        }
        // The final value is the whole package length, even though the last read may stop short of
        // it.
        updateProgress(getProgress().cloneForUpdate(null, null, tempFile.length(), null));
    }

    /**
     * Marks the extracted part ready to be parsed, writes an article's cached data, and records
     * the server version as installed.
     */
    private void install() throws SQLException
    {
        _part.setReadyToBeParsed(true);

        if(_part instanceof Article)
        {
            File root = _part.getRoot();
            // The binding direction of the part's folio is passed along with the manifest and the
            // root.
            _articleCacheUtilities.postProcessManifestFile(_fileUtils.createFile(root, ARTICLE_MANIFEST_FILENAME), root,
                _part.getFolio().isRightBinding());
        }

        ArticleInstallationDescriptor descriptor = _part.createArticleInstallationDescriptor(false);
        // Records the version just fetched as the installed one.
        descriptor.installedVersion = _part.getCurrentServerVersion();
        _part.updateInstallationWith(_key, descriptor);
        _part.setInstalled(_key, true);
        // A single persist at the end saves the ready flag, the installation data and the
        // installed state together.
        _part.persist();
    }

    /**
     * {FulfillmentEdge}/folios/{folio id}/parts/{part id}.folio
     */
    private String getPartUrl()
    {
        String edge = _settingsService.getString("Endpoints/FulfillmentEdge");
        // For example, folio F and part P give "folios/F/parts/P.folio" under the edge.
        return UriUtils.combinePathParts(edge, "folios/" + _part.getFolio().getId() + "/parts/" + _part.getId() + ".folio");
    }

    /**
     * This helper and write and close below turn IO errors into SD_FILESYSTEM_ERROR with the file
     * name, so every write failure in download and extract surfaces the same way.
     */
    private OutputStream createOutputStream(File file, boolean append) throws PartDownloadException
    {
        try
        {
            return _streamFactory.createFileOutputStream(file, append, BUFFER_SIZE);
        }
        catch(IOException e)
        {
            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write " + file, e);
        }
    }

    private void write(OutputStream out, byte[] buffer, int length, File file) throws PartDownloadException
    {
        try
        {
            out.write(buffer, 0, length);
        }
        catch(IOException e)
        {
            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write " + file, e);
        }
    }

    private void close(OutputStream out, File file) throws PartDownloadException
    {
        try
        {
            out.close();
        }
        catch(IOException e)
        {
            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write " + file, e);
        }
    }

    private void truncate(File file) throws PartDownloadException
    {
        // Opening without append and closing at once leaves an empty file, which makes the next
        // download pass start at offset 0.
        close(createOutputStream(file, false), file);
    }

    /**
     * Used in cleanup paths where an exception already in flight matters more. A null argument is
     * allowed because streams are set to null once closed explicitly.
     */
    private static void closeQuietly(java.io.Closeable closeable)
    {
        if(closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch(IOException e)
            {
                // Nothing more to do with it
            }
        }
    }

    private static String toHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(byte b : bytes)
        {
            // The & 0xff mask keeps negative bytes from sign-extending, so byte -1 prints as "ff"
            // and not "ffffffff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private LoggingService.ClientEventPayload createPayload(HttpURLConnection connection, int status, String url)
    {
        LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
        payload.httpStatusCode = String.valueOf(status);
        try
        {
            // The response message is optional; if reading it fails, the payload still carries the
            // status code and URL.
            payload.httpStatusString = connection.getResponseMessage();
        }
        catch(IOException e)
        {
            // The status code is enough
        }
        payload.requestUrl = url;
        return payload;
    }

    private void logArticleError(LoggingService.ClientEventErrorType errorType, LoggingService.ClientEventUnderlyingReason reason,
                                 String externalErrorCode, String sizeExpected, String sizeActual, LoggingService.ClientEventPayload payload)
    {
        Folio folio = _part.getFolio();
        // A part without a folio is logged with a null issue id; the part id identifies the
        // failing article.
        _loggingService.logClientEvent(folio == null ? null : folio.getIssueId(), LoggingService.ClientEvent.ViewerArticleError,
            externalErrorCode, errorType, _settingsService.getString("IntegratorId"), _part.getId(), sizeExpected, sizeActual, reason, payload);
    }

//==============================================================================
//  Inner Classes
//==============================================================================
    /**
     * Bytes of the part's package downloaded, validated and extracted. Each update is a new
     * instance, so a listener can keep the previous one.
     */
    public static class Progress extends DownloadProgress
    {
        public Progress(long totalBytes)
        {
            super(totalBytes);
        }

        /**
         * A null argument keeps the current value.
         */
        Progress cloneForUpdate(Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated)
        {
            // Only the total needs to reach the constructor; a null keeps the current total.
            Progress clone = new Progress(totalBytes != null ? totalBytes : getTotalBytes());
            override(clone, totalBytes, bytesDownloaded, bytesExtracted, bytesValidated);
            return clone;
        }
    }
}
