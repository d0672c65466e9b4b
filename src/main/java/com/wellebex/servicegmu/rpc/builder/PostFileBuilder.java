/*
 * Set the file and optionally the media type, then build wraps the file as an OkHttp request body
 * and makes a POST call with the builder's url and headers.
 */
package com.wellebex.servicegmu.rpc.builder;

import com.wellebex.servicegmu.rpc.request.OkHttpRequest;
import com.wellebex.servicegmu.rpc.request.RequestCall;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** POSTs a file as the body. */
public class PostFileBuilder extends OkHttpRequestBuilder<PostFileBuilder> {
    private File file;
    /**
     * Raw bytes by default, unless mediaType is called.
     */
    private MediaType mediaType = MediaType.parse("application/octet-stream");

    public PostFileBuilder file(File file) {
        this.file = file;
        return this;
    }

    public PostFileBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    public RequestCall build() {
        // file must be set before build; the body streams the file's bytes when the call is sent.
        return new OkHttpRequest(url, headers, id, "POST", RequestBody.create(mediaType, file)).build();
    }
}
