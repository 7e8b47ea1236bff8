/*
 * Verdict for one file: state code, MD5 digest and follow-up operator.
 */
package jp.velberia.kmsplus.anti;

public class ScanResult {
    public PsOperatorStatus operator;
    public byte[] md5;
    public int state;
}
