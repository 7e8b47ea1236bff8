package jp.velberia.kmsplus.exam;

class BurglarCheckItem extends ExamItem {

    /**
     * Used as the item tag that onActivityResult looks up during the burglar setup steps.
     */
    private static String name = "CheckPhoneBurglar";

    /**
     * @return the name
     */
    public static String getName() {
        return name;
    }

    protected BurglarCheckItem() {
        super(null);
    }

}
