package jp.velberia.kmsplus.traffic;

/**
 * One traffic entry; todayTraffic, monthTraffic and lastCounter start at zero.
 */
class TrafficRecord {
    public int type;
    public String name;
    public double todayTraffic = 0;
    public double monthTraffic = 0;
    public double lastCounter = 0;
    public String packageName;

    public TrafficRecord() {}
}
