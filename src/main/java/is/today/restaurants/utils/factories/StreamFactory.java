/*
 * Builds buffered file streams, zip readers and MD5 digests through instance methods on one
 * singleton. MonitoredInputStream wraps a buffered file stream and counts the bytes that its reads
 * return. getBytesRead reports that running total while reading is still in progress.
 */
package is.today.restaurants.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory
{
    @Inject
    public StreamFactory()
    {
    }

    public InputStream createFileInputStream(File file) throws FileNotFoundException
    {
        // Uses BufferedInputStream's default buffer size. The other overload lets the caller
        // choose the size.
        return new BufferedInputStream(new FileInputStream(file));
    }

    public InputStream createFileInputStream(File file, int bufferSize) throws FileNotFoundException
    {
        return new BufferedInputStream(new FileInputStream(file), bufferSize);
    }

    public MonitoredInputStream createMonitoredFileInputStream(File file, int bufferSize) throws FileNotFoundException
    {
        // The count sits above the buffer, so it reflects bytes handed to the caller, not bytes
        // fetched from the file in buffer-sized chunks.
        return new MonitoredInputStream(createFileInputStream(file, bufferSize));
    }

    public OutputStream createFileOutputStream(File assetFile, boolean append) throws FileNotFoundException
    {
        // When append is false, an existing file is truncated. Buffered bytes reach the file only
        // on flush or close.
        return new BufferedOutputStream(new FileOutputStream(assetFile, append));
    }

    public OutputStream createFileOutputStream(File assetFile, boolean append, int bufferSize) throws FileNotFoundException
    {
        return new BufferedOutputStream(new FileOutputStream(assetFile, append), bufferSize);
    }

    public ZipInputStream createZipInputStream(InputStream fileInputStream)
    {
        return new ZipInputStream(fileInputStream);
    }

    public MessageDigest getMD5Digest() throws NoSuchAlgorithmException
    {
        // MessageDigest.getInstance returns a new digest on each call, so callers do not share
        // digest state.
        return MessageDigest.getInstance("MD5");
    }

    public static class MonitoredInputStream extends InputStream
    {
        /**
         * An int, so the total wraps negative once more than Integer.MAX_VALUE bytes have been
         * read.
         */
        private int _bytesRead = 0;
        private final InputStream _source;

        public MonitoredInputStream(InputStream fileInputStream) throws FileNotFoundException
        {
            _source = fileInputStream;
        }

        @Override
        public int read() throws IOException
        {
            int result = _source.read();
            // -1 marks end of stream and is not counted; a three-byte file gives three counts and
            // then -1.
            if (result != -1)
            {
                _bytesRead++;
            }
            return result;
        }


        @Override
        public int read(byte[] buffer) throws IOException
        {
            // Reads the source directly rather than delegating to this class's other read, so each
            // byte is counted exactly once.
            int bytesRead = _source.read(buffer);
            // Clamping turns the -1 at end of stream into 0, so the total never goes down.
            _bytesRead += Math.max(bytesRead, 0);
            return bytesRead;
        }


        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException
        {
            int bytesRead = _source.read(buffer, offset, length);
            _bytesRead += Math.max(bytesRead, 0);
            return bytesRead;
        }

        public int getBytesRead()
        {
            return _bytesRead;
        }

        @Override
        public void close() throws IOException
        {
            // Closing the wrapper also closes the buffered stream and the file beneath it.
            _source.close();
            super.close();
        }
    };
}
