package cn.jiguang.net;

/**
 * The status code of an answer and the body read with it.
 */
public final class HttpResponse {
    private final int responseCode;
    private final byte[] responseBody;

    HttpResponse(int responseCode, byte[] responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }
}
