/*
 * An HTTP entity that streams from an InputStream once and reports the running byte count to a
 * response handler while writing. writeTo copies in 2048-byte chunks, bounded by the declared
 * length when it is non-negative, and marks the entity consumed; consumeContent marks it consumed
 * and closes the source.
 */
package unnamed;

import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

public class ProgressInputEntity extends AbstractHttpEntity {

    /**
     * 数据源
     */
    private final InputStream source;
    private final long length;

    private ResponseHandlerInterface listener;
    private boolean consumed = false;
    private int transferred = 0;

    /**
     * total is the declared length and is the denominator sent with every progress message.
     */
    private int total = 0;

    public ProgressInputEntity(InputStream inputStream,
                               int length,
                               ResponseHandlerInterface listener) {
        super();
        if (inputStream == null) {
            throw new IllegalArgumentException("Source input stream may not be null");
        }
        this.source = inputStream;
        this.length = length;
        this.listener = listener;
        this.total = length;
    }

    public ProgressInputEntity(InputStream inputStream,
                               int length) {
        this(inputStream, length, null);
    }

    public void setListener(ResponseHandlerInterface listener) {
        this.listener = listener;
    }



    @Override
    public boolean isRepeatable() {
        // The source stream is read once, so the entity can't be resent.
        return false;
    }

    /**
     * 返回内容的长度
     * 返回负数的时候表示未知长度
     */
    @Override
    public long getContentLength() {
        return this.length;
    }


    /**
     * 返回输入流的内容
     */
    @Override
    public InputStream getContent() throws IOException {
        return this.source;
    }


    @Override
    public void writeTo(final OutputStream outputStream) throws IOException {
        if (outputStream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream inputStream = this.source;
        byte[] buffer = new byte[2048];
        int l;
        // A negative length streams to end of input with no progress reports.
        if (this.length < 0) {
            // 未知长度,一直读,直到到文件末尾(-1)
            while ((l = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, l);
            }
        } else {
            // 已知长度,根据长度来读
            long remaining = this.length;
            while (remaining > 0) {
                // Each read is capped at the remaining count; assuming full reads, length 5000
                // reads 2048, 2048, then 904 bytes, reporting progress 2048, 4096, 5000.
                l = inputStream.read(buffer, 0, (int) Math.min(2048, remaining));
                if (l == -1) {
                    // A short stream ends the copy early, leaving fewer bytes written than the
                    // declared length.
                    break;
                }
                outputStream.write(buffer, 0, l);
                remaining -= l;
                reportProgress(l);
            }
        }
        this.consumed = true;
    }


    @Override
    public boolean isStreaming() {
        // Streaming until written or consumed, then false.
        return !this.consumed;
    }

    @Override
    public void consumeContent() throws IOException {
        this.consumed = true;
        this.source.close();
    }


    /**
     * 这里开放进度,需Listener
     */
    private void reportProgress(int readSize) {
        transferred += readSize;
        if (this.listener != null) {
            this.listener.sendProgressMessage(transferred, total);
        }
    }
}
