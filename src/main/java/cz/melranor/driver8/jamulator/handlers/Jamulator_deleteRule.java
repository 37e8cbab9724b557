/*
 * Handles the deleteRule path under the session prefix. It takes 'ruleName' and 'ignoreMissing'
 * from the post parameters and requires a name. JamulatorAdapter.deleteRule does the removal, and
 * its result is sent back on the request's channel.
 */
package cz.melranor.driver8.jamulator.handlers;

import cz.melranor.driver8.base.Assert;
import cz.melranor.driver8.base.rest.RestHandler;
import cz.melranor.driver8.base.rest.RestRequestHandler;
import cz.melranor.driver8.base.rest.RestResponse;
import cz.melranor.driver8.base.rest.WebDriverRequest;
import cz.melranor.driver8.base.rest.WebDriverRequestHandler;
import cz.melranor.driver8.base.webdriver.managers.Session;
import cz.melranor.driver8.jamulator.adapters.JamulatorAdapter;

public class Jamulator_deleteRule implements WebDriverRequestHandler {

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/pn5-jamulator/deleteRule";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);

        // A ruleName that is not a String fails here with ClassCastException, before the null
        // check below.
        var ruleName = (String) request.postParams.get("ruleName");
        // A missing or non-Boolean ignoreMissing throws while unboxing.
        boolean ignoreMissing = (boolean) request.postParams.get("ignoreMissing");

        Assert.assertNotNull("rule name must be specified in the payload under the key 'ruleName'", ruleName);

        RestHandler.sendBackWD(request.channel, new RestResponse(JamulatorAdapter.deleteRule(ruleName, ignoreMissing)));
    }
}
