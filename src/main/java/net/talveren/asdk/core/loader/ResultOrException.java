package net.talveren.asdk.core.loader;

/**
 * Hold response result or exception data.
 *
 * @param <T> type of response object
 * @param <E> type of exception
 */
public class ResultOrException<T, E extends Exception> {

    /**
     * Null both when the response failed and when it succeeded with a null value, so callers
     * should test hasResult() rather than compare this with null.
     */
    private final T result;
    private final boolean hasResult;

    private final E exception;

    // In case of response is fail.
    public ResultOrException(E exception) {
        this.hasResult = false;
        this.result = null;
        this.exception = exception;
    }

    // In case of response is success.
    public ResultOrException(T result) {
        // hasResult is set by which constructor ran, so a success built with a null result still
        // reports true.
        this.hasResult = true;
        this.result = result;
        this.exception = null;
    }

    public E getException() {
        return exception;
    }

    public T getResult() {
        return result;
    }

    public boolean hasResult() {
        return hasResult;
    }

    @Override
    public String toString() {
        return "{hasResult=" + hasResult + " result=" + result
                + " exception=" + exception + "}";
    }
}
