package jp.velberia.kmsplus.error;

/**
 * Stands in for the Play in-app billing helper's result (response code and message).
 * Response 0 is success; 1 is user cancelled, 7 is item already owned, -1005 cancelled by the helper.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = (message == null || message.trim().length() == 0)
                ? "response: " + response : message + " (response: " + response + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message;
    }
}
