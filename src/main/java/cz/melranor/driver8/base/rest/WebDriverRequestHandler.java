package cz.melranor.driver8.base.rest;

import io.netty.handler.codec.http.HttpMethod;

/**
 * One route: requests of its method whose path matches its pattern are handed to handle, which
 * answers through RestHandler.sendBackWD.
 */
public interface WebDriverRequestHandler {

    String getPathPattern();

    default HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    void handle(WebDriverRequest request) throws Exception;
}
