/*
 * Handles the ruleState path, which enables or disables a named rule. It reads 'ruleName',
 * 'ruleAction' and 'ignoreMissing' from the post parameters and validates the action and the name.
 * It then forwards all three to JamulatorAdapter.changeRuleState and returns its result on the
 * request's channel.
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

import java.util.List;

public class Jamulator_ruleState implements WebDriverRequestHandler {

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/pn5-jamulator/ruleState";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);

        var ruleName = (String) request.postParams.get("ruleName");
        var ruleAction = (String) request.postParams.get("ruleAction");

        // Unboxing throws if ignoreMissing is absent or not a Boolean, so the flag is mandatory
        // even though it is not asserted.
        boolean ignoreMissing = (boolean) request.postParams.get("ignoreMissing");

        // The action is checked before the name, so a request with both wrong reports the action
        // error. Only 'enable' or 'disable' passes, and the string is forwarded unchanged.
        Assert.assertContains("Supported actions are [enable, disable]", ruleAction, List.of("enable", "disable"));
        Assert.assertNotNull("rule name must be specified in the payload under the key 'ruleName'", ruleName);

        RestHandler.sendBackWD(request.channel, new RestResponse(JamulatorAdapter.changeRuleState(ruleName, ruleAction, ignoreMissing)));
    }
}
