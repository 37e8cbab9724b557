/*
 * Answers the getRules path with a JamulatorListResponse built from the Jamulator singleton. No
 * post parameters are read.
 */
package cz.melranor.driver8.jamulator.handlers;

import cz.melranor.driver8.base.rest.RestHandler;
import cz.melranor.driver8.base.rest.RestRequestHandler;
import cz.melranor.driver8.base.rest.RestResponse;
import cz.melranor.driver8.base.rest.WebDriverRequest;
import cz.melranor.driver8.base.rest.WebDriverRequestHandler;
import cz.melranor.driver8.base.webdriver.managers.Session;
import cz.melranor.driver8.jamulator.engine.Jamulator;
import cz.melranor.driver8.jamulator.responses.JamulatorListResponse;

public class Jamulator_getRules implements WebDriverRequestHandler {

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/pn5-jamulator/getRules";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);

        // Unlike getLogs, this also passes getDisabledRules, so the listing carries the disabled
        // rules next to the rule list and the log manager.
        RestHandler.sendBackWD(request.channel, new RestResponse(new JamulatorListResponse(
                Jamulator.getInstance().getRules(),
                Jamulator.getInstance().getDisabledRules(),
                Jamulator.getInstance().getHttpLogManager())));
    }
}
