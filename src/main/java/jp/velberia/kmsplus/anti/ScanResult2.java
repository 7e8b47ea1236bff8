/*
 * Pairs a ScanItem with an action code; getAction returns -100 until setAction is called.
 */
package jp.velberia.kmsplus.anti;

class ScanResult2 {
    private int action = -100;
    private ScanItem appInfo;

    public ScanResult2(){
    }

    public ScanItem getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(ScanItem appInfo) {
        this.appInfo = appInfo;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
