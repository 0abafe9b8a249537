/*
 * Robolectric tests for DriverPackage.install, which takes a driver ZIP by uri and places it in a
 * numbered folder under drivers in the app's files directory, returning that number. Each ZIP
 * comes from Host.driver, which writes a given meta.json beside an ELF header whose machine byte
 * is chosen per case. A refused ZIP must raise an IOException with an exact message and leave no
 * folder behind.
 */
package io.github.ixnerio.gr2port;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static io.github.ixnerio.gr2port.Host.driver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DriverPackageTest {
    /**
     * The ELF machine byte with which installs succeed here; the refused case uses 62 instead.
     */
    private static final byte ARM64 = (byte) 183;
    private final Context context = RuntimeEnvironment.getApplication();
    private File storage;

    @Before
    public void host() throws Exception {
        storage = Host.storage();
    }

    private String install(String meta, byte machine) throws Exception {
        return DriverPackage.install(context, Uri.fromFile(driver(storage, meta, machine)));
    }

    /**
     * Passes only if install throws IOException whose message equals the given text; a return
     * counts as failure.
     */
    private void refused(String meta, byte machine, String message) throws Exception {
        try {
            install(meta, machine);
            fail("installed " + meta);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void driversTakeTheLowestFreeNumber() throws Exception {
        String meta = "{\"libraryName\":\"vulkan.driver.so\",\"minApi\":30}";
        assertEquals("1", install(meta, ARM64));
        // A folder 3 made by hand means the next installs take 2 and then 4.
        new File(context.getFilesDir(), "drivers/3").mkdirs();
        assertEquals("2", install(meta, ARM64));
        assertEquals("4", install(meta, ARM64));
        assertTrue(new File(context.getFilesDir(), "drivers/4/meta.json").isFile());
        // The .new folder is not left behind once an install has finished.
        assertFalse(new File(context.getFilesDir(), "drivers/.new").exists());
    }

    @Test
    public void zipsWithoutAnArm64DriverForThisAndroidAreRefused() throws Exception {
        // The wrong machine byte, an empty library name, a name that leaves the ZIP's folder, a
        // library the ZIP lacks and unreadable JSON all get the same message.
        refused("{\"libraryName\":\"vulkan.driver.so\"}", (byte) 62, "This ZIP holds no driver.");
        refused("{\"libraryName\":\"\"}", ARM64, "This ZIP holds no driver.");
        refused("{\"libraryName\":\"../vulkan.driver.so\"}", ARM64, "This ZIP holds no driver.");
        refused("{\"libraryName\":\"missing.so\"}", ARM64, "This ZIP holds no driver.");
        refused("not json", ARM64, "This ZIP holds no driver.");
        // A minApi above the running SDK is refused with its own message.
        refused("{\"libraryName\":\"vulkan.driver.so\",\"minApi\":99}", ARM64,
            "This driver needs a newer Android.");
        // No refused ZIP leaves a numbered folder or the .new folder.
        assertFalse(new File(context.getFilesDir(), "drivers/1").exists());
        assertFalse(new File(context.getFilesDir(), "drivers/.new").exists());
    }
}
