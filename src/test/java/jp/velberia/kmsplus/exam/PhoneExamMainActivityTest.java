package jp.velberia.kmsplus.exam;

import static jp.velberia.kmsplus.anti.ScanTestSupport.EICAR;
import static jp.velberia.kmsplus.anti.ScanTestSupport.installApp;
import static jp.velberia.kmsplus.anti.ScanTestSupport.md5;
import static jp.velberia.kmsplus.anti.ScanTestSupport.noNetwork;
import static jp.velberia.kmsplus.anti.ScanTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.cloudsdk.MalwareCloudQuery;
import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.concurrent.Callable;

import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.burglar.BurglarOpenSet1Activity;
import jp.velberia.kmsplus.burglar.BurglarOpenSet2Activity;
import jp.velberia.kmsplus.burglar.BurglarOpenSet3Activity;
import jp.velberia.kmsplus.burglar.BurglarOpenSet4Activity;
import jp.velberia.kmsplus.burglar.BurglarPrefs;
import standin.CloudScanServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneExamMainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private CloudScanServer server;
    private String savedUrl;
    private PhoneExamMainActivity activity;
    private Button button;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        savedUrl = MalwareCloudQuery.queryUrl;
        server = new CloudScanServer(Arrays.asList(md5("malicious package")));
        MalwareCloudQuery.queryUrl = server.start();
        BurglarPrefs.setOpened(app, true);
    }

    @After
    public void tearDown() {
        MalwareCloudQuery.queryUrl = savedUrl;
        server.stop();
    }

    private static int examState(Context context) {
        return context.getSharedPreferences("phonesafe", Context.MODE_PRIVATE).getInt("exam_state", -1);
    }

    /** Opens the check-up as the main screen's check button does and waits for its verdict. */
    private void runCheckUp() throws Exception {
        activity = Robolectric.buildActivity(PhoneExamMainActivity.class).setup().get();
        button = (Button) activity.findViewById(R.id.phone_exam_handle_button);
        activity.onWindowFocusChanged(true);
        waitForButton("stop");
    }

    /** Waits until the button has left the role it had ("stop" while a task runs). */
    private void waitForButton(final String running) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Object tag = button.getTag();
                return tag != null && !running.equals(tag);
            }
        });
    }

    private String rowValue(int position) {
        ListView list = (ListView) activity.findViewById(R.id.phone_exam_list);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text3)).getText().toString();
    }

    @Test
    public void healthyDeviceScoresOne() throws Exception {
        installApp(app, folder, "com.example.clean", "clean package");
        runCheckUp();

        assertEquals("health", button.getTag());
        assertEquals(activity.getString(R.string.phone_exam_finish), button.getText().toString());
        assertEquals(1, examState(app));
        assertEquals(1, ExamStateStore.getExamState(app));
        assertEquals(activity.getString(R.string.opened), rowValue(0));
        assertEquals(activity.getString(R.string.safe), rowValue(2));
        assertEquals(Arrays.asList(md5("clean package")), server.getQueried());
    }

    @Test
    public void dangerAppOutranksInstallDefenseOff() throws Exception {
        AppPreferences.getInstance(app).setAppInstallDefense(false);
        installApp(app, folder, "com.example.bad", "malicious package");
        runCheckUp();

        assertEquals("optimize", button.getTag());
        assertEquals(2, examState(app));
        assertEquals(activity.getString(R.string.unopened), rowValue(0));
        assertEquals(activity.getString(R.string.danger), rowValue(2));
    }

    @Test
    public void optimizeTurnsInstallDefenseOn() throws Exception {
        noNetwork(app);
        AppPreferences.getInstance(app).setAppInstallDefense(false);
        installApp(app, folder, "com.example.clean", "clean package");
        runCheckUp();
        assertEquals("optimize", button.getTag());
        assertEquals(3, examState(app));

        button.performClick();
        waitForButton("stop");

        assertTrue(AppPreferences.getInstance(app).isAppInstallDefense());
        assertEquals("health", button.getTag());
        assertEquals(1, examState(app));
        assertEquals(activity.getString(R.string.opened), rowValue(0));
    }

    @Test
    public void localScanFindsADangerAppWithoutNetwork() throws Exception {
        noNetwork(app);
        installApp(app, folder, "com.example.eicar", EICAR);
        runCheckUp();
        assertEquals(2, examState(app));
        assertEquals(activity.getString(R.string.danger), rowValue(2));
    }

    private ShadowActivity.IntentForResult nextRequest() throws Exception {
        final ShadowActivity shadow = shadowOf(activity);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadow.peekNextStartedActivityForResult() != null;
            }
        });
        return shadow.getNextStartedActivityForResult();
    }

    @Test
    public void optimizeWalksTheAntiTheftSetup() throws Exception {
        noNetwork(app);
        BurglarPrefs.setOpened(app, false);
        runCheckUp();
        assertEquals(3, examState(app));
        assertEquals(activity.getString(R.string.unopened), rowValue(1));

        button.performClick();
        Class<?>[] steps = {BurglarOpenSet1Activity.class, BurglarOpenSet2Activity.class,
                BurglarOpenSet3Activity.class, BurglarOpenSet4Activity.class};
        for (int i = 0; i < steps.length; i++) {
            ShadowActivity.IntentForResult request = nextRequest();
            assertEquals(steps[i].getName(), request.intent.getComponent().getClassName());
            assertEquals(3 + i, request.requestCode);
            assertEquals("PhoneExamMainActivity", request.intent.getStringExtra("from"));
            if (i == steps.length - 1) {
                BurglarPrefs.setOpened(app, true); // what the last step does on success
            }
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, request.intent);
        }
        waitForButton("stop");

        assertEquals("health", button.getTag());
        assertEquals(1, examState(app));
        assertEquals(activity.getString(R.string.opened), rowValue(1));
    }
}
