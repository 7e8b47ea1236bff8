/*
 * Subclass of ClearTaskBase whose start method throws a NullPointerException when called.
 */
package jp.velberia.kmsplus.clear;

public class ClearStubTask extends ClearTaskBase {

    public void start() {
        throw null;
    }

}
