/*
 * Answers the getLogs path with a JamulatorLogsResponse built from the Jamulator singleton's
 * current rules and its HTTP log manager. No post parameters are read.
 */
package cz.melranor.driver8.jamulator.handlers;

import cz.melranor.driver8.base.rest.RestHandler;
import cz.melranor.driver8.base.rest.RestRequestHandler;
import cz.melranor.driver8.base.rest.RestResponse;
import cz.melranor.driver8.base.rest.WebDriverRequest;
import cz.melranor.driver8.base.rest.WebDriverRequestHandler;
import cz.melranor.driver8.base.webdriver.managers.Session;
import cz.melranor.driver8.jamulator.engine.Jamulator;
import cz.melranor.driver8.jamulator.responses.JamulatorLogsResponse;

public class Jamulator_getLogs implements WebDriverRequestHandler {

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/pn5-jamulator/getLogs";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);

        // The payload goes out through the same RestResponse and sendBackWD path as the other
        // jamulator handlers, on the channel the request came in on.
        RestHandler.sendBackWD(request.channel, new RestResponse(new JamulatorLogsResponse(
                Jamulator.getInstance().getRules(),
                Jamulator.getInstance().getHttpLogManager())));
    }
}
