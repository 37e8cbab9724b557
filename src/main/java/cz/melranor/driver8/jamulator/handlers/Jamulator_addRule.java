/*
 * Handles the addRule path under the session prefix. It reads 'rule' and 'replaceIfExists' from
 * the post parameters and checks that a rule was given. It then passes both to
 * JamulatorAdapter.addRule and sends the result back on the request's channel.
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

public class Jamulator_addRule implements WebDriverRequestHandler {

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/pn5-jamulator/addRule";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);

        var rule = request.postParams.get("rule");
        // The unboxing cast throws when replaceIfExists is missing or not a Boolean, and it runs
        // before the rule null check.
        boolean replaceIfExists = (boolean) request.postParams.get("replaceIfExists");

        Assert.assertNotNull("rule must be specified in the payload under the key 'rule'", rule);

        RestHandler.sendBackWD(request.channel, new RestResponse(JamulatorAdapter.addRule(rule, replaceIfExists)));
    }
}
