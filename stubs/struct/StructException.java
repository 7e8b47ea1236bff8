package struct;

/** Stands in for JavaStruct's StructException. */
public class StructException extends Exception {
    public StructException(String message) {
        super(message);
    }

    public StructException(Throwable cause) {
        super(cause);
    }
}
