/*
 * Checked exception that carries a BillingResult: the int-and-message constructors wrap their
 * arguments in a new BillingResult, and every constructor ends in the last one, which uses that
 * result's message as the exception message.
 */
package jp.velberia.kmsplus.error;

public class AppException extends Exception {
    private BillingResult errorCode;

    public AppException(int errorCode2, String errorMsg) {
        this(new BillingResult(errorCode2, errorMsg));
    }

    public AppException(int errorCode2, String errorMsg, Exception base) {
        this(new BillingResult(errorCode2, errorMsg), base);
    }

    public AppException(BillingResult errorCode2) {
        // Passes a null cause.
        this(errorCode2, null);
    }

    public AppException(BillingResult errorCode2, Exception base) {
        super(errorCode2.getMessage(), base);
        errorCode = errorCode2;
    }

    public BillingResult getErrorCode() {
        return errorCode;
    }
}
