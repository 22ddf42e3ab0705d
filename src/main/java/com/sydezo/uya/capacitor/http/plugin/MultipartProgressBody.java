/*
 * Wraps a built OkHttp MultipartBody and hands type, length and encoding to it, adding only an
 * optional progress path. The Builder forwards parts to MultipartBody.Builder and wraps the
 * result; requestId and listener are set on the instance before OkHttp calls writeTo, which reads
 * them.
 */
package com.sydezo.uya.capacitor.http.plugin;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * A multipart body (encoded by OkHttp's MultipartBody, which is final) that reports upload
 * progress through ProgressSink when a listener is set.
 */
public class MultipartProgressBody extends RequestBody {

    /**
     * Callers pass this to Builder.setType; without it MultipartBody.Builder keeps its default
     * multipart/mixed type.
     */
    public static final MediaType FORM = MediaType.get("multipart/form-data");

    private final MultipartBody body;
    private String requestId;
    private MultipartProgressListener listener;

    private MultipartProgressBody(MultipartBody body) {
        this.body = body;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * May be null: then the body is written without progress.
     */
    public void setListener(MultipartProgressListener listener) {
        this.listener = listener;
    }

    /**
     * The full "multipart/form-data; boundary=..." type.
     */
    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        // OkHttp's MultipartBody gives -1 when any part's length is unknown, and that -1 is then
        // also the total handed to ProgressSink.
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        if (listener == null) {
            body.writeTo(sink);
            return;
        }
        // The wrapping sink sees every byte the body writes, together with the expected total from
        // contentLength().
        BufferedSink progressSink = Okio.buffer(new ProgressSink(sink, requestId, contentLength(), listener));
        body.writeTo(progressSink);
        // Okio.buffer holds bytes until flushed; without this the last buffered chunk would never
        // reach sink or be counted.
        progressSink.flush();
    }

    public static class Builder {
        private final MultipartBody.Builder builder = new MultipartBody.Builder();

        public Builder() {
        }

        public Builder setType(MediaType type) {
            builder.setType(type);
            return this;
        }

        public Builder addFormDataPart(String name, String value) {
            builder.addFormDataPart(name, value);
            return this;
        }

        public Builder addFormDataPart(String name, String filename, RequestBody body) {
            builder.addFormDataPart(name, filename, body);
            return this;
        }

        public MultipartProgressBody build() {
            return new MultipartProgressBody(builder.build());
        }
    }
}
