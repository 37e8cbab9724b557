/*
 * Packages the number of rows a data-changing statement affected as the inherited response value.
 */
package cz.melranor.driver8.sql.responses;

import cz.melranor.driver8.base.webdriver.responses.ResponseWithValue;

public class UpdateResponse extends ResponseWithValue<UpdateResponse.UpdateValue> {

    public UpdateResponse(int affectedCount) {
        this.value = new UpdateValue(affectedCount);
    }

    public static class UpdateValue {

        /**
         * Stored exactly as passed to the constructor, with no range check.
         */
        public int affectedCount;

        public UpdateValue(int affectedCount) {
            this.affectedCount = affectedCount;
        }
    }
}
