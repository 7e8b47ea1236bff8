package jp.velberia.kmsplus.block;

/**
 * One row of privacy_contact in block.db: state 1 is the black list, 2 the white list; blockMode 0
 * blocks calls and SMS, 1 calls only, 2 SMS only.
 */
public class BlockEntry {
    public String name;
    public String number;
    public long id;
    public int blockMode;
    public int state;

    public BlockEntry(String name, String number, long id, int blockMode, int state) {
        this.name = name;
        this.number = number;
        this.id = id;
        this.blockMode = blockMode;
        this.state = state;
    }
}
