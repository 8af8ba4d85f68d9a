/*
 * Wraps an OkHttp RequestBody so that writing it reports upload progress as a percentage. writeTo
 * sends the delegate's bytes through a CountingSink layered over the real sink, and every write
 * adds its byte count and tells the listener the share of the length taken from the delegate at
 * construction, capped at 100.
 */
package llc.mis.progres.api;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressCountingBody extends RequestBody {

    RequestBody delegate;
    BodyCountListener listener;
    CountingSink countingSink;
    long contentLength;

    public ProgressCountingBody(RequestBody delegate, BodyCountListener listener) {
        this.delegate = delegate;
        this.listener = listener;
        try {
            // Read once here, so the percentage is based on the delegate's length at construction;
            // if contentLength() throws, the field keeps its default of 0.
            this.contentLength = delegate.contentLength();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new CountingSink is made on each write, so its byte count starts from zero every time
        // the body is written.
        countingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        delegate.writeTo(bufferedSink);
        // Flushing pushes the bytes still held in the buffer through the counting sink, so every
        // byte is written and counted before writeTo returns.
        bufferedSink.flush();        
    }

    final class CountingSink extends ForwardingSink {
        private long bytesWritten = 0;
        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;
            // Multiplies in long before dividing, so large bodies do not overflow; for example,
            // 3000 of 4000 bytes gives 300000 / 4000 = 75.
            int progress = (int) (bytesWritten * 100 / contentLength);
            listener.onProgress((progress > 100) ? 100 : progress);
        }
    }

    public interface BodyCountListener {
        void onProgress(int progress);
    }
}
