/*
 * Packages a tabular query result as a response value by nesting column names, row lists and a row
 * count inside a body object under the inherited value.
 */
package cz.melranor.driver8.sql.responses;

import cz.melranor.driver8.base.webdriver.responses.ResponseWithValue;

import java.util.List;

public class ResultSetResponse extends ResponseWithValue<ResultSetResponse.ResultSetValue> {

    public ResultSetResponse(List<String> columns, List<List<Object>> rows) {
        this.value = new ResultSetValue(columns, rows);
    }

    public static class ResultSetValue {
        public Body body = new Body();

        public ResultSetValue(List<String> columns, List<List<Object>> rows) {
            // The count is taken once from the size of the rows list, so three rows give 3; later
            // changes to that same list do not update it.
            this.body.num_rows = (long) rows.size();
            this.body.columns = columns;
            this.body.rows = rows;
        }

        public static class Body {
            public Long num_rows;
            public List<String> columns;
            public List<List<Object>> rows;
        }
    }
}
