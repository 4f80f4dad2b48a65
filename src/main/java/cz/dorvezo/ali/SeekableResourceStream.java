package cz.dorvezo.ali;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Seekable stream over a raw resource; the engine reads e.g. R.raw.account_defaults through it.
 */
public class SeekableResourceStream extends ByteArrayInputStream {
    private SeekableResourceStream(byte[] data) {
        super(data);
    }

    public static SeekableResourceStream getInstance(int rawResId) throws IOException {
        InputStream in = AndroidUtil.getResources().openRawResource(rawResId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;)
                out.write(buffer, 0, n);
            return new SeekableResourceStream(out.toByteArray());
        } finally {
            in.close();
        }
    }

    /**
     * Moves the read position to the given byte offset, kept within the stream.
     */
    public synchronized void seek(long position) {
        pos = (int) Math.max(0, Math.min(position, count));
    }

    public long size() {
        return count;
    }
}
