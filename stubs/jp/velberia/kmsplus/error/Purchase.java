package jp.velberia.kmsplus.error;

/**
 * Stands in for the Play in-app billing helper's purchase record: one owned item (sku) and its
 * state (0 = purchased).
 */
public class Purchase {
    private final String sku;
    private final String groupName;
    private final int purchaseState;

    public Purchase(String sku, String groupName, int purchaseState) {
        this.sku = sku;
        this.groupName = groupName;
        this.purchaseState = purchaseState;
    }

    public String getName() {
        return sku;
    }

    public String getSku() {
        return sku;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + ", state " + purchaseState + ")";
    }
}
