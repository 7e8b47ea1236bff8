package jp.velberia.kmsplus.block;

/**
 * A plain holder for a number, a name and three long times. Nothing checks its fields.
 */
class BlockRecord{
  public String number,name;
  public long startTime, endTime, createTime;
}
