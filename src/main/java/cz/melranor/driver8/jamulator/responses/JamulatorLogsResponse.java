/*
 * Builds the value of a logs response from HttpLogManager. It holds one entry per given rule with
 * that rule's recent request records, and then a final entry with the requests that no rule
 * matched.
 */
package cz.melranor.driver8.jamulator.responses;

import cz.melranor.driver8.base.webdriver.responses.ResponseWithValue;
import cz.melranor.driver8.jamulator.engine.JamulatorRule;
import cz.melranor.driver8.jamulator.engine.RequestLogRecord;
import cz.melranor.driver8.jamulator.httpLog.HttpLogManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JamulatorLogsResponse extends ResponseWithValue<List<JamulatorLogsResponse.RuleLogRecord>> {

	public static class RuleLogRecord {
		public String name;
		public List<RequestLogRecord> logRecords;

		public RuleLogRecord(JamulatorRule rule, List<RequestLogRecord> logRecords) {
			// A null rule marks the unmatched-requests entry, which therefore has a null name.
			this.name = rule != null ? rule.getName() : null;
			this.logRecords = logRecords;
		}
	}

	public JamulatorLogsResponse(Collection<JamulatorRule> rules, HttpLogManager httpLogManager) {
		value = new ArrayList<>();
		// each active rule with its records, then the unmatched requests under a record without a rule name
		rules.forEach(rule -> value.add(new RuleLogRecord(rule, httpLogManager.getRecordsByRule(rule))));
		value.add(new RuleLogRecord(null, httpLogManager.getUnmatchedLogRecords()));
	}
}
