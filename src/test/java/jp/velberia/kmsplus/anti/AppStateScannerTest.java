package jp.velberia.kmsplus.anti;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppStateScannerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String name, String content) throws Exception {
        File file = folder.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("US-ASCII"));
        out.close();
        return file;
    }

    @org.junit.Before
    public void setUp() {
        jp.velberia.kmsplus.TestSupport.resetSingletons();
    }

    @Test
    public void localScanFindsAFileOnTheShippedHashList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppStateScanner scanner = AppStateScanner.getInstance(context);
        File eicar = write("eicar.apk",
                "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*");
        File clean = write("clean.apk", "an ordinary package");

        assertEquals(AppStateScanner.DANGERIUS, scanner.scanFile(eicar.getPath()).state);
        assertEquals(AppStateScanner.SAFE, scanner.scanFile(clean.getPath()).state);
    }
}
