package jp.velberia.kmsplus.traffic;

/**
 * Today's and this cycle's traffic totals in KB, as TrafficDatabase sums them from the day rows.
 */
public class TrafficRecord2 {
    public double todayMobileTraffic = 0;
    public double monthMobileTraffic = 0;
    public double todayWifiTraffic = 0;
    public double monthWifiTraffic = 0;
}
