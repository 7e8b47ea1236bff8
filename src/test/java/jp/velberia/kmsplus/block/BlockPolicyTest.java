package jp.velberia.kmsplus.block;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.core.PhoneTestKit;
import jp.velberia.kmsplus.privacy.PrivacyCommon;

/** The block decisions of each mode, the night window and the SMS keywords. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlockPolicyTest {
    private static final String LISTED = "09011112222";
    private static final String CONTACT = "08055556666";
    private static final String UNKNOWN = "07077778888";

    private Context ctx;
    private BlockPreferences prefs;
    private PhoneTestKit.FakeProvider contacts;
    private TimeZone savedZone;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        AppConfig.setEdition(300);
        ctx = RuntimeEnvironment.getApplication();
        prefs = BlockPreferences.getInstance(ctx);
        contacts = PhoneTestKit.contactsProvider();
        PhoneTestKit.addContact(contacts, "Hanako", CONTACT);
        savedZone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /** Adds the number to list 1 (black) or 2 (white) with the given block mode. */
    private void list(String number, int state, int blockMode) {
        PrivacyCommon.ContactList l = new PrivacyCommon.ContactList();
        l.addEntry(number, "", 0);
        BlockContactStore store = BlockContactStore.getInstance(ctx);
        if (state == 1) {
            store.restoreAllowList(l);
        } else {
            store.restoreBlockList(l);
        }
        store.reload();
        for (BlockEntry e : state == 1 ? store.getFirstList() : store.getSecondList()) {
            if (e.number.equals(number) && e.blockMode != blockMode) {
                e.blockMode = blockMode;
                store.updateContact(e);
                store.reload();
            }
        }
    }

    /** Makes the local time of day hour:minute by moving the default time zone. */
    private static void atLocalTime(int hour, int minute) {
        long utcMinutes = (System.currentTimeMillis() / 60000) % 1440;
        long offset = ((hour * 60 + minute - utcMinutes) % 1440 + 1440) % 1440;
        if (offset > 720) {
            offset -= 1440;
        }
        TimeZone.setDefault(new SimpleTimeZone((int) offset * 60000, "test"));
    }

    @Test
    public void blackListModeFollowsEachEntrysBlockMode() {
        list(LISTED, 1, 0);
        list("0311112222", 1, 1);
        list("0411112222", 1, 2);

        assertTrue(BlockPolicy.isBlocked(ctx, LISTED));
        assertTrue(BlockPolicy.isSmsBlocked(ctx, LISTED, "hi"));
        assertTrue(BlockPolicy.isBlocked(ctx, "0311112222"));
        assertFalse(BlockPolicy.isSmsBlocked(ctx, "0311112222", "hi"));
        assertFalse(BlockPolicy.isBlocked(ctx, "0411112222"));
        assertTrue(BlockPolicy.isSmsBlocked(ctx, "0411112222", "hi"));
        assertFalse(BlockPolicy.isBlocked(ctx, UNKNOWN));
        assertFalse(BlockPolicy.isSmsBlocked(ctx, UNKNOWN, "hi"));
    }

    @Test
    public void whiteListOnlyModeBlocksEveryoneElse() {
        prefs.setBlockMode(1, 1);
        list(LISTED, 2, 0);

        assertFalse(BlockPolicy.isBlocked(ctx, LISTED));
        assertFalse(BlockPolicy.isSmsBlocked(ctx, LISTED, "hi"));
        assertTrue(BlockPolicy.isBlocked(ctx, CONTACT));
        assertTrue(BlockPolicy.isSmsBlocked(ctx, UNKNOWN, "hi"));
    }

    @Test
    public void blackAndUnknownModeLetsOnlyContactsThrough() {
        prefs.setBlockMode(1, 2);
        list(LISTED, 1, 0);

        assertTrue(BlockPolicy.isBlocked(ctx, LISTED));
        assertTrue(BlockPolicy.isBlocked(ctx, UNKNOWN));
        assertTrue(BlockPolicy.isSmsBlocked(ctx, UNKNOWN, "hi"));
        assertFalse(BlockPolicy.isBlocked(ctx, CONTACT));
        assertFalse(BlockPolicy.isSmsBlocked(ctx, CONTACT, "hi"));
    }

    @Test
    public void rejectAllModeBlocksContactsToo() {
        prefs.setBlockMode(1, 3);
        assertTrue(BlockPolicy.isBlocked(ctx, CONTACT));
        assertTrue(BlockPolicy.isSmsBlocked(ctx, CONTACT, "hi"));
    }

    @Test
    public void customModeReadsItsSwitches() {
        prefs.setBlockMode(1, 4);
        list(LISTED, 1, 0);
        list("0311112222", 2, 0);

        // defaults: black, white and unknown calls on; contacts off; unknown SMS off in edition 300
        assertTrue(BlockPolicy.isBlocked(ctx, LISTED));
        assertFalse(BlockPolicy.isBlocked(ctx, "0311112222"));
        assertFalse(BlockPolicy.isBlocked(ctx, CONTACT));
        assertTrue(BlockPolicy.isBlocked(ctx, UNKNOWN));
        assertFalse(BlockPolicy.isSmsBlocked(ctx, UNKNOWN, "hi"));

        prefs.setCustomContactCallEnabled(1, true);
        prefs.setCustomUnknownCallEnabled(1, false);
        prefs.setCustomBlackEnabled(1, false);
        assertTrue(BlockPolicy.isBlocked(ctx, CONTACT));
        assertFalse(BlockPolicy.isBlocked(ctx, UNKNOWN));
        assertFalse(BlockPolicy.isBlocked(ctx, LISTED));
    }

    @Test
    public void nightWindowWrapsPastMidnightWithItsOwnMode() {
        prefs.setBlockMode(1, 0);
        prefs.setBlockMode(2, 3);
        prefs.setNightDndStartTime(new TimeOfDay(22, 0));
        prefs.setNightDndEndTime(new TimeOfDay(7, 0));
        prefs.setNightDndEnabled(true);

        atLocalTime(23, 30);
        assertTrue(BlockPolicy.isBlocked(ctx, UNKNOWN));
        assertTrue(BlockPolicy.isSmsBlocked(ctx, UNKNOWN, "hi"));
        atLocalTime(6, 0);
        assertTrue(BlockPolicy.isBlocked(ctx, UNKNOWN));
        atLocalTime(12, 0);
        assertFalse(BlockPolicy.isBlocked(ctx, UNKNOWN));

        prefs.setNightDndEnabled(false);
        atLocalTime(23, 30);
        assertFalse(BlockPolicy.isBlocked(ctx, UNKNOWN));
    }

    @Test
    public void keywordsBlockSmsOnlyWhileSwitchedOn() {
        assertTrue(PhoneBlockKeywordManager.getInstance(ctx).addKeyword("casino"));

        assertFalse(BlockPolicy.isSmsBlocked(ctx, UNKNOWN, "win at the casino"));
        prefs.setKeywordBlockEnabled(true);
        assertTrue(BlockPolicy.isSmsBlocked(ctx, UNKNOWN, "win at the casino"));
        assertFalse(BlockPolicy.isSmsBlocked(ctx, UNKNOWN, "see you at lunch"));
        assertFalse(BlockPolicy.isBlocked(ctx, UNKNOWN));
    }
}
