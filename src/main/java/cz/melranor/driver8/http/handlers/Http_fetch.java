/*
 * Serves the fetch route by turning the incoming WebDriver request into an outbound HTTP request
 * and sending it on the shared worker event loop group. A HttpForwardClientHandler built on the
 * incoming request's channel receives the remote side's result.
 */
package cz.melranor.driver8.http.handlers;

import cz.melranor.driver8.base.bootstrap.WebDriverServer;
import cz.melranor.driver8.base.rest.RestRequestHandler;
import cz.melranor.driver8.base.rest.WebDriverRequest;
import cz.melranor.driver8.base.rest.WebDriverRequestHandler;
import cz.melranor.driver8.base.webdriver.managers.Session;
import cz.melranor.driver8.http.HttpClientSender;
import cz.melranor.driver8.http.HttpForwardClientHandler;
import cz.melranor.driver8.http.HttpOutboundRequest;

public class Http_fetch implements WebDriverRequestHandler {

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/pn5-http/fetch";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);

        HttpClientSender.send(WebDriverServer.workerGroup, new HttpOutboundRequest(request), new HttpForwardClientHandler(request.channel));
    }

}
