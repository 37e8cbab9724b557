/*
 * Converts a full Netty HTTP response into a value that holds its status code, headers, body and a
 * binary flag. The body is kept as UTF-8 text unless isBinary judges it binary; in that case its
 * readable bytes are Base64 encoded. isBinary also stores its verdict in the binary field.
 */
package cz.melranor.driver8.http.responses;

import cz.melranor.driver8.base.webdriver.responses.ResponseWithValue;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.FullHttpResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class HttpFetchResponse extends ResponseWithValue<HttpFetchResponse.HttpHttpResponse> {

    public HttpFetchResponse(FullHttpResponse fullHttpResponse) {
        value = new HttpHttpResponse(fullHttpResponse);
    }

    public static class HttpHttpResponse {
        public int status;
        public Map<String, String> headers;
        public String payload;
        public boolean binary;

        public HttpHttpResponse(FullHttpResponse fullHttpResponse) {
            status = fullHttpResponse.status().code();
            headers = new HashMap<>();
            // A HashMap keeps one value per name, so for a repeated header only the last entry
            // survives.
            fullHttpResponse.headers().entries().forEach(entry -> headers.put(entry.getKey(), entry.getValue()));
            if (isBinary(fullHttpResponse)) {
                byte[] bytes = new byte[fullHttpResponse.content().readableBytes()];
                // readBytes advances the reader index, so afterwards the response content has no
                // readable bytes left.
                fullHttpResponse.content().readBytes(bytes);
                payload = Base64.getEncoder().encodeToString(bytes);
            } else {
                payload = fullHttpResponse.content().toString(StandardCharsets.UTF_8);
            }
        }

        /**
         * Also sets the binary field. The Content-Type is looked up in any letter case.
         */
        public boolean isBinary(FullHttpResponse fullHttpResponse) {
            ByteBuf content = fullHttpResponse.content();

            // Check Content-Type first
            String contentType = fullHttpResponse.headers().get("Content-Type");
            if (contentType != null) {
                String lowercaseContentType = contentType.toLowerCase();
                // Prefix matching ignores parameters, so "text/html; charset=utf-8" is lowercased
                // and matches "text".
                if (lowercaseContentType.startsWith("text") ||
                        lowercaseContentType.startsWith("application/json") || lowercaseContentType.startsWith("application/xml") ||
                        lowercaseContentType.startsWith("application/xhtml+xml")) {
                    binary = false;
                    return false;
                }
                if (lowercaseContentType.startsWith("image") ||
                        lowercaseContentType.startsWith("application/octet-stream") || lowercaseContentType.startsWith("application/pdf")) {
                    binary = true;
                    return true;
                }
            }

            // Examine the actual content
            for (int i = content.readerIndex(); i < content.writerIndex(); i++) {
                byte b = content.getByte(i);

                // ASCII range 32-126 (space to tilde)
                // Plus tab (9), newline (10), carriage return (13)
                if ((b < 32 || b > 126) && b != 9 && b != 10 && b != 13) {
                    binary = true;
                    return true;
                }
            }
            binary = false;
            return false;
        }
    }

}
