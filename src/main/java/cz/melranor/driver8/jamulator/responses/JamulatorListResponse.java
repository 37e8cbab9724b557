/*
 * Builds the value of a rule-list response: one RuleRecord per rule, copying its scripts,
 * resources, remaining count and expiry. Each record also carries the rule's recent request
 * records, fetched from HttpLogManager. Active rules come first, flagged true, followed by the
 * disabled rules flagged false.
 */
package cz.melranor.driver8.jamulator.responses;

import cz.melranor.driver8.base.webdriver.responses.ResponseWithValue;
import cz.melranor.driver8.jamulator.engine.JamulatorRule;
import cz.melranor.driver8.jamulator.engine.RequestLogRecord;
import cz.melranor.driver8.jamulator.httpLog.HttpLogManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class JamulatorListResponse extends ResponseWithValue<List<JamulatorListResponse.RuleRecord>> {

	public static class RuleRecord {
		public String name;
		public String whenFunction;
		public String doFunction;
		public String initFunction;
		public HashMap<String, String> resources;
		public Integer executionCount;
		public Long validUntil;
		public List<RequestLogRecord> logRecords;
		public Boolean active;

		public RuleRecord(JamulatorRule rule, List<RequestLogRecord> logRecords, boolean active) {
			this.name = rule.getName();
			this.whenFunction = rule.getWhenFunction();
			this.doFunction = rule.getDoFunction();
			this.initFunction = rule.getInitFunction();
			this.resources = rule.getResources();
			// Holds what remainingCount returns, so it is the count left, not the count of
			// executions so far.
			this.executionCount = rule.remainingCount();
			this.validUntil = rule.getValidUntil();
			// This is the list the log manager keeps, or a shared empty list when the rule has no
			// records yet.
			this.logRecords = logRecords;
			this.active = active;
		}
	}

	public JamulatorListResponse(Collection<JamulatorRule> rules, Collection<JamulatorRule> disabledRules, HttpLogManager httpLogManager) {
		value = rules.stream().map(rule -> new RuleRecord(rule, httpLogManager.getRecordsByRule(rule), true)).collect(Collectors.toList());
		// Disabled rules still show their history, because the log manager keys records by rule
		// whether or not the rule is active.
		value.addAll(disabledRules.stream().map(rule -> new RuleRecord(rule, httpLogManager.getRecordsByRule(rule), false)).collect(Collectors.toList()));
	}
}
