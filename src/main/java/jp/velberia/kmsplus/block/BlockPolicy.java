/*
 * Decides whether an incoming call or SMS from a number should be blocked, using the stored block
 * preferences and the lookups in BlockChecker and BlockContactStore. isBlocked and isSmsBlocked
 * pick time slot 2 when the night do-not-disturb window covers the current time and slot 1
 * otherwise, then switch on the block mode stored for that slot. Mode 4 hands off to
 * isBlockedForType, which applies the per-slot custom switches. The SMS path adds a keyword check
 * only when the mode did not already block.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;
import android.text.TextUtils;

import java.util.Calendar;

import jp.velberia.kmsplus.anti.AppUtils;

public class BlockPolicy {
    /**
     * Custom rules are applied in order and the first match wins. The custom white switch plus
     * hasSmsContactMatch returns false before anything else. Next comes the custom black switch
     * with isBlockedCall (tableIdx 1, calls) or hasCallContactMatch (tableIdx 2, SMS). Last comes
     * the contact or unknown switch for the table, chosen by whether BlockContactStore has a name
     * for the number. Any other tableIdx can only return false.
     */
    protected static boolean isBlockedForType(int type, Context ctx, String phone, int tableIdx) {
        BlockPreferences pref = BlockPreferences.getInstance(ctx);
        BlockChecker checker = BlockChecker.getInstance(ctx);
        if (pref.isCustomWhiteEnabled(type) && checker.hasSmsContactMatch(phone)) {
            return false;
        }

        if (pref.isCustomBlackEnabled(type)) {
            if (tableIdx == 1 && checker.isBlockedCall(phone)) {
                return true;
            } else if (tableIdx == 2 && checker.hasCallContactMatch(phone)) {
                return true;
            }
        }

        if (BlockContactStore.getInstance(ctx).hasContactName(phone)) {
            if (tableIdx == 1 && pref.isCustomContactCallEnabled(type)) {
                return true;
            } else if (tableIdx == 2 && pref.isCustomContactSmsEnabled(type)) {
                return true;
            }
        } else {
            if (tableIdx == 1 && pref.isCustomUnknownCallEnabled(type)) {
                return true;
            } else if (tableIdx == 2 && pref.isCustomUnknownSmsEnabled(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares the time of day, counted from hours and minutes only, with the stored start and
     * end. When end is not after start the window wraps midnight: start 22:00 (79200) and end
     * 06:00 (21600) give true at 23:30 (84600) and false at 07:00 (25200). Equal start and end
     * make every time match.
     */
    protected static boolean isInBlockTime(Context ctx) {
        if (!BlockPreferences.getInstance(ctx).isNightDndEnabled()) {
            return false;
        }

        Calendar now = Calendar.getInstance();
        long sec = now.get(Calendar.HOUR_OF_DAY) * 3600 +
                now.get(Calendar.MINUTE) * 60;
        long start = BlockPreferences.getInstance(ctx).getNightDndStartTime().getSecondOfDay();
        long end = BlockPreferences.getInstance(ctx).getNightDndEndTime().getSecondOfDay();
        boolean isBetween = end > start ?
                (sec >= start && sec <= end) :
                (sec >= start && sec <= 24 * 60 * 60) || (sec >= 0 && sec <= end);
        return isBetween;
    }

    /**
     * True only when callState is 1, ringDuration is zero or more and either the 3-second or the
     * 30-second duration switch is on; every other input gives false.
     */
    public static boolean isGloballyBlocked(Context ctx, long ringDuration, int callState) {
        if (1 == callState) {
            if (ringDuration >= 0) {
                if (BlockPreferences.getInstance(ctx).isDuration3SecEnabled()) {
                    return true;
                }

                if (BlockPreferences.getInstance(ctx).isDuration30SecEnabled()) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isBlocked(Context ctx, String phone) {
        int type = isInBlockTime(ctx) ? 2 : 1;
        return isBlockedByMode(ctx, phone, type);
    }

    /**
     * Decides by the call block mode configured for the given time slot.
     * @see jp.velberia.kmsplus.block.BlockPreferences#getBlockMode(int)
     */
    private static boolean isBlockedByMode(Context ctx, String phone, int privacyType) {
        // Mode 0 uses isBlockedCall, 1 blocks unless hasSmsContactMatch, 2 also blocks numbers
        // with no contact name, 3 blocks everything, and 4 applies the call-table custom rules. A
        // mode outside 0 to 4 leaves false.
        boolean isBlocked = false;
        int mode = BlockPreferences.getInstance(ctx).getBlockMode(privacyType);
        BlockChecker checker = BlockChecker.getInstance(ctx);
        switch (mode) {
            case 0:
                isBlocked = checker.isBlockedCall(phone);
                break;
            case 1:
                isBlocked = !checker.hasSmsContactMatch(phone);
                break;
            case 2:
                isBlocked = checker.isBlockedCall(phone) || isNotInContacts(ctx, phone);
                break;
            case 3:
                isBlocked = true;
                break;
            case 4:
                isBlocked = isBlockedForType(privacyType, ctx, phone, 1);
                break;
        }

        return isBlocked;
    }

    /**
     * Keyword matching is consulted only when the mode check for the current slot returned false,
     * and only with the keyword switch on.
     */
    public static boolean isSmsBlocked(Context ctx, String from, String body) {
        int mode = isInBlockTime(ctx) ? 2 : 1;
        boolean block = checkSmsBlocked(ctx, from, body, mode);
        if (!block) {
            boolean enable = BlockPreferences.getInstance(ctx).isKeywordBlockEnabled();
            BlockChecker checker = BlockChecker.getInstance(ctx);
            if (enable && checker.containsBlockedKeyword(body)) {
                block = true;
            }
        }

        return block;
    }

    private static boolean checkSmsBlocked(Context ctx, String phone, String body, int privacyType) {
        int mode = BlockPreferences.getInstance(ctx).getBlockMode(privacyType);
        BlockChecker checker = BlockChecker.getInstance(ctx);
        boolean isBlocked = false;
        // Same modes as the call path, except that modes 0 and 2 look the number up with
        // hasCallContactMatch rather than isBlockedCall, and mode 4 uses the SMS-table custom
        // rules.
        switch (mode) {
            case 0:
                isBlocked = checker.hasCallContactMatch(phone);
                break;
            case 1:
                isBlocked = !checker.hasSmsContactMatch(phone);
                break;
            case 2:
                isBlocked = checker.hasCallContactMatch(phone) || isNotInContacts(ctx, phone);
                break;
            case 3:
                isBlocked = true;
                break;
            case 4:
                isBlocked = isBlockedForType(privacyType, ctx, phone, 2);
                break;
        }

        return isBlocked;
    }

    /**
     * 判断phone是否不在联系人里面
     */
    protected static boolean isNotInContacts(Context ctx, String phone) {
        String contactName = new AppUtils.ContactNameResolver().getContactName(ctx, phone);
        boolean isBlocked = TextUtils.isEmpty(contactName);
        return isBlocked;
    }
}
