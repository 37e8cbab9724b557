package cz.melranor.driver8.base.webdriver.responses;

/**
 * A WebDriver answer: serialised as {"value": value}.
 */
public class ResponseWithValue<T> {

    public T value;
}
