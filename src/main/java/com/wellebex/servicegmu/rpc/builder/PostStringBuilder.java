/*
 * Set content and optionally the media type, then build sends the text as the body of a POST call
 * with the builder's url and headers.
 */
package com.wellebex.servicegmu.rpc.builder;

import com.wellebex.servicegmu.rpc.request.OkHttpRequest;
import com.wellebex.servicegmu.rpc.request.RequestCall;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** POSTs a text body of the given media type. */
public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder> {
    private String content;
    /**
     * Plain UTF-8 text unless mediaType is called, for example with a JSON type.
     */
    private MediaType mediaType = MediaType.parse("text/plain;charset=utf-8");

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    public RequestCall build() {
        // content must be set before build; the text is encoded in the charset of mediaType, and
        // in UTF-8 when it names none.
        return new OkHttpRequest(url, headers, id, "POST", RequestBody.create(mediaType, content)).build();
    }
}
