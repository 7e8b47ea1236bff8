package app.dialog.base;

/**
 * Something that can be shown to start an authentication.
 */
public interface Showable {

    /**
     * Starts the authentication. The outcome goes to the implementation's callback and is not
     * returned here.
     */
    void show();
}
