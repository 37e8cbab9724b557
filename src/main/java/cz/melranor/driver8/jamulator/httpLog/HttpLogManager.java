/*
 * Keeps a bounded in-memory history of handled HTTP requests: one list of records per rule, plus
 * one list for requests that no rule matched. The three rule-related add methods each build a
 * RequestLogRecord in a different form (answered, failed, forwarded) and pass it through
 * addRuleRecord. addRuleRecord creates the rule's list on first use and trims it. The response
 * classes read these lists back through the two getters.
 */
package cz.melranor.driver8.jamulator.httpLog;

import cz.melranor.driver8.jamulator.api.HttpRequest;
import cz.melranor.driver8.jamulator.api.HttpResponse;
import cz.melranor.driver8.jamulator.engine.JamulatorRule;
import cz.melranor.driver8.jamulator.engine.RequestLogRecord;

import io.netty.handler.codec.http.FullHttpResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class HttpLogManager {

	/**
	 * Keys are looked up through HashMap, so this depends on JamulatorRule's equals and hashCode,
	 * and a rule gets an entry only once a record is added for it.
	 */
	private final HashMap<JamulatorRule, List<RequestLogRecord>> logRecords = new HashMap<>();
	private final List<RequestLogRecord> unmatchedLogRecords = new ArrayList<>();

	public RequestLogRecord addMatchedLogRecord(HttpRequest request, FullHttpResponse response, long startTime, JamulatorRule rule) {
		return addRuleRecord(rule, new RequestLogRecord(request, HttpResponse.fromFullHttpResponse(response), startTime));
	}

	public void addUnmatchedLogRecord(HttpRequest request, long startTime) {
		// The response slot is null because no rule produced a response for this request.
		unmatchedLogRecords.add(new RequestLogRecord(request, null, startTime));
		// keep only the 10 most recent records
		if (unmatchedLogRecords.size() > 10) {
			unmatchedLogRecords.remove(0);
		}
	}

	public void addMatchedFailedLogRecord(HttpRequest request, long startTime, Throwable error, JamulatorRule rule) {
		addRuleRecord(rule, new RequestLogRecord(request, startTime, error));
	}

	public RequestLogRecord addForwardRequestLogRecord(HttpRequest request, long startTime, JamulatorRule rule) {
		// Logged before any forwarded response exists, so the response is null; the returned
		// record is the very object stored in the rule's list.
		return addRuleRecord(rule, new RequestLogRecord(request, null, startTime, false));
	}

	public List<RequestLogRecord> getRecordsByRule(JamulatorRule rule) {
		// A rule with no records gets a shared immutable empty list, and no entry is added to the
		// map.
		return logRecords.getOrDefault(rule, Collections.emptyList());
	}

	public List<RequestLogRecord> getUnmatchedLogRecords() {
		// Returns the live list itself, so later adds and trims show through it.
		return unmatchedLogRecords;
	}

	private RequestLogRecord addRuleRecord(JamulatorRule rule, RequestLogRecord record) {
		if (!logRecords.containsKey(rule)) {
			logRecords.put(rule, new ArrayList<>());
		}
		List<RequestLogRecord> requestLogRecords = logRecords.get(rule);
		requestLogRecords.add(record);
		// keep only the 10 most recent records per rule
		if (requestLogRecords.size() > 10) {
			// Drops the first-added record: with the limit at 10, the eleventh add for a rule
			// removes the oldest one, leaving ten.
			requestLogRecords.remove(0);
		}
		return record;
	}
}
