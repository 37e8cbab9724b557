/*
 * Answers DELETE on the bare session path. RestRequestHandler resolves the session before handle
 * runs, so an unknown id is answered 404 there.
 */
package cz.melranor.driver8.base.webdriver.handlers;

import cz.melranor.driver8.base.rest.RestHandler;
import cz.melranor.driver8.base.rest.RestRequestHandler;
import cz.melranor.driver8.base.rest.RestResponse;
import cz.melranor.driver8.base.rest.WebDriverRequest;
import cz.melranor.driver8.base.rest.WebDriverRequestHandler;
import cz.melranor.driver8.base.webdriver.managers.Session;

import io.netty.handler.codec.http.HttpMethod;

/**
 * Ends the session named in the path.
 */
public class Session_delete implements WebDriverRequestHandler {

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.DELETE;
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);
        // request.session is never null here because the pattern contains the sessionId group.
        // delete closes the session's adapters before the answer below is sent.
        Session.delete(request.session.id);
        // The client receives {"value": null} with status 200.
        RestHandler.sendBackWD(request.channel, new RestResponse());
    }
}
