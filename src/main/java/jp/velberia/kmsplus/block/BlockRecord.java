package jp.velberia.kmsplus.block;

/**
 * One blocked call: the name to show, the phone number, the privacy contact id, the row's _id
 * and the call date. Nothing checks its fields.
 */
class BlockRecord{
  public String displayName,phoneNumber;
  public long privacyContactId, id, date;
}
