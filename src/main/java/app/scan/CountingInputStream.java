/*
 * Passes every call through to the wrapped stream and adds the number of bytes each read returns
 * to the public bytesRead counter, which a caller can poll for progress. Only the three read
 * methods touch the counter. Skip, mark and reset go straight through, so skipped bytes are not
 * counted and bytes read again after a reset are counted a second time.
 */
package app.scan;

import java.io.IOException;
import java.io.InputStream;

// Wrapper class to count input bytes
public final class CountingInputStream extends InputStream
{
    // For counting read bytes
    public long bytesRead;
    private final InputStream wrapped;

    public CountingInputStream(InputStream in) {

        this.wrapped = in;
    }

    @Override
    public final int available() throws IOException
    {
        return wrapped.available();
    }

    @Override
    public final void close() throws IOException
    {
        wrapped.close();
    }

    @Override
    public final void mark(int readlimit)
    {
        wrapped.mark(readlimit);
    }

    @Override
    public final boolean markSupported()
    {
        return wrapped.markSupported();
    }

    @Override
    public final int read() throws IOException
    {
        int val = wrapped.read();

        // count only when a byte was actually read
        if ((val != -1)) ++bytesRead;

        return val;
    }

    @Override
    public final synchronized void reset() throws IOException
    {
        wrapped.reset();
    }

    @Override
    public final long skip(long byteCount)
            throws IOException {
        return wrapped.skip(byteCount);
    }

    @Override
    public final int read(byte[] buffer) throws IOException
    {
        int count = wrapped.read(buffer);

        // A return of -1 marks end of stream and must not be added, or the counter would drop by
        // one; a zero-length read adds nothing.
        if ((count != -1))
            bytesRead += count;

        return count;
    }

    @Override
    public final int read(byte[] buffer, int offset, int byteCount)
            throws IOException

    {
        int count = wrapped.read(buffer, offset, byteCount);

        if ((count != -1))
            bytesRead = bytesRead + count;

        return count;
    }

}
