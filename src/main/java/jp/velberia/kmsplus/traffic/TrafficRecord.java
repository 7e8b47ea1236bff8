package jp.velberia.kmsplus.traffic;

/**
 * One traffic entry; upload, download and total start at zero.
 */
class TrafficRecord {
    public int type;
    public String name;
    public double upload = 0;
    public double download = 0;
    public double total = 0;
    public String date;

    public TrafficRecord() {}
}
