/*
 * Forwards every write, flush and close to the wrapped stream and keeps a running total of bytes
 * written in the public bytesWritten field for progress reporting.
 */
package app.scan;

import java.io.IOException;
import java.io.OutputStream;

// Wrapper to count output bytes (progress)
public final class CountingOutputStream
        extends OutputStream
{
    private final OutputStream wrapped;

    // For counting written bytes
    public long bytesWritten;

    public CountingOutputStream(OutputStream out)
    {
        wrapped = out;
    }

    @Override
    public final void close() throws IOException
    {
        wrapped.close();
    }

    @Override
    public final void flush() throws IOException
    {
        wrapped.flush();
    }

    @Override
    public final void write(int oneByte) throws IOException
    {
        wrapped.write(oneByte);
        // Counted only after the wrapped write returns, so a write that throws adds nothing.
        ++bytesWritten;
    }

    @Override
    public final void write(byte[] buffer) throws IOException
    {
        wrapped.write(buffer);
        // Adds the whole array length, since write(byte[]) writes every byte of the buffer.
        bytesWritten += buffer.length;
    }

    @Override
    public final void write(byte[] buffer, int offset, int count)
            throws IOException
    {
        wrapped.write(buffer, offset, count);
        bytesWritten += count;
    }

}
