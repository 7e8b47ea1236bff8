/*
 * Decides whether a phone number or message text should be blocked, reading entries from the
 * BlockContactStore singleton and keywords from PhoneBlockKeywordManager. Two numbers match when
 * either one contains the other, and the first matching entry's blockMode settles the answer: 0
 * covers both calls and SMS, 1 covers calls only and 2 covers SMS only. Each public check fetches
 * its list first and then scans it while holding this instance's lock.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;

import java.util.List;
import java.util.Set;

import jp.velberia.kmsplus.anti.AppUtils;

public class BlockChecker{
  private Context context;
  private static BlockChecker instance;

  private BlockChecker(Context context) {
    this.context = context;
  }

  /**
   * Lazily creates one shared instance; later calls ignore their context argument.
   */
  public static BlockChecker getInstance(Context context) {
    if (instance == null)
      instance = new BlockChecker(context);
    return instance;
  }

  public boolean isBlockedCall(String incomingNumber){
    List<BlockEntry> list = BlockContactStore.getInstance(this.context).getFirstList();
    synchronized (this) {
      return matchesCallList(list, incomingNumber);
    }
  }

  /**
   * Only spaces and dashes are stripped from the stored number, e.g. '03-1234' becomes '031234',
   * which matches a caller number formatted as '0312345678' because that contains it. Entries
   * after the first match are never consulted.
   */
  protected boolean matchesCallList(List<BlockEntry> list, String numberInDb){
    String numberInTel = AppUtils.formatPhoneNumber(numberInDb);
    for (BlockEntry it: list){
      String number = it.number.replace(" ", "").replace("-", "");
      if (-1 != number.indexOf(numberInTel) || -1 != numberInTel.indexOf(number)){
        return it.blockMode == 1 || it.blockMode == 0;
      }
    }
    return false;
  }

  public boolean containsBlockedKeyword(String message) {

    Set<String> allKeywords = PhoneBlockKeywordManager.getInstance(context).getKeywords();
    synchronized (this) {
      for (String key : allKeywords) {
        if (-1 != message.indexOf(key)) {
          return true;
        }
      }
      return false;
    }

  }

  public boolean hasCallContactMatch(String numberInDb){
    List<BlockEntry> list = BlockContactStore.getInstance(this.context).getFirstList();
    synchronized (this) {
      return matchesSmsList(list, numberInDb);
    }
  }
  /**
   * Uses the same containment test, but the stored number also goes through formatPhoneNumber, and
   * only modes 2 or 0 give true.
   */
  protected boolean matchesSmsList(List<BlockEntry> list, String numberInDb){
    String numberInTel = AppUtils.formatPhoneNumber(numberInDb);

    for (BlockEntry it: list){
      String number = AppUtils.formatPhoneNumber(it.number);
      if (-1 != number.indexOf(numberInTel) || -1 != numberInTel.indexOf(number)){
        return it.blockMode == 2 || it.blockMode == 0;
      }
    }
    return false;
  }

  protected boolean containsContactMatch(List<BlockEntry> list, String numberInDb){
    String numberInTel = AppUtils.formatPhoneNumber(numberInDb);
    for (BlockEntry it: list){
      String number = it.number.replace(" ", "").replace("-", "");
      if (-1 != number.indexOf(numberInTel) || -1 != numberInTel.indexOf(number)){
        return true;
      }
    }
    return false;
  }

  public boolean hasSmsContactMatch(String numberInDb) {
    List<BlockEntry> list = BlockContactStore.getInstance(this.context).getSecondList();
    synchronized (this) {
      return containsContactMatch(list, numberInDb);
    }
  }
}
