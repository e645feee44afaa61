package com.belvotia.example;

/** The service's response wrapper; the plugin unwraps it to its data in the SDK. */
public class R<T> {
    private int code;
    private T data;

    public static <T> R<T> ok(T data) {
        R<T> r = new R<>();
        r.data = data;
        return r;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
