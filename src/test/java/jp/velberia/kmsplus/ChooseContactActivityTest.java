package jp.velberia.kmsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;

import jp.velberia.kmsplus.core.PhoneTestKit;
import jp.velberia.kmsplus.privacy.PrivacyCommon;

/** Picking contacts for the block and privacy lists. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChooseContactActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        AppConfig.setEdition(300);
        app = RuntimeEnvironment.getApplication();
        PhoneTestKit.FakeProvider contacts = PhoneTestKit.contactsProvider();
        PhoneTestKit.addContact(contacts, "Hanako", "08055556666");
        PhoneTestKit.addContact(contacts, "Listed", "09011112222");
        PrivacyCommon.ContactList listed = new PrivacyCommon.ContactList();
        listed.addEntry("09011112222", "Listed", 0);
        PrivacyCommon.importContacts(app, "block.db", listed, 1, false, true);
    }

    private ChooseContactActivity open() {
        return Robolectric.buildActivity(ChooseContactActivity.class,
                new Intent(app, ChooseContactActivity.class).putExtra("type", 0)).setup().get();
    }

    @Test
    public void contactsNotYetListedArePickedAndReturned() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ChooseContactActivity choose = open();
        final ListView list = choose.findViewById(R.id.idPrivacyChooseContactListView);
        assertTrue(PhoneTestKit.waitFor(() -> list.getAdapter().getCount() == 1));
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Hanako", ((TextView) row.findViewById(R.id.idContactNodeName)).getText().toString());
        list.performItemClick(row, 0, 0);
        choose.findViewById(R.id.idPrivacyChooseContactOkButton).performClick();

        assertEquals(1000, shadowOf(choose).getResultCode());
        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>)
                shadowOf(choose).getResultIntent().getSerializableExtra("data");
        assertEquals(1, data.size());
        assertEquals("08055556666", data.get(0).get("phone_num"));
        assertEquals("Hanako", data.get(0).get("name"));
    }

    @Test
    public void withoutContactsAccessTheListStaysEmptyAndSaysWhy() throws Exception {
        ChooseContactActivity choose = open();
        assertTrue(PhoneTestKit.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app.getString(R.string.splash_contact_auth), ShadowToast.getTextOfLatestToast());
        ListView list = choose.findViewById(R.id.idPrivacyChooseContactListView);
        assertEquals(0, list.getAdapter().getCount());
    }
}
