package app.main;

/**
 * One HTTP answer: its status and its parsed body, which may be null when the answer had none.
 */
public class RetrofitResponse<T> {
    private final int code;
    private final T body;

    public RetrofitResponse(int code, T body) {
        this.code = code;
        this.body = body;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public T body() {
        return body;
    }

    public int code() {
        return code;
    }
}
