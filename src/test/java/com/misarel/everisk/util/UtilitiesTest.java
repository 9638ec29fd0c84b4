/*
 * Checks the util helpers against Robolectric's app and the host JVM, comparing each result with
 * the value read straight from the platform or the test's own input. Each test starts the agent
 * with FR.init first. The root check uses a temporary folder and system-lambda's environment
 * override of PATH. The device tests read /proc, so they need a Linux host.
 */
package com.misarel.everisk.util;

import static com.github.stefanbirkner.systemlambda.SystemLambda.withEnvironmentVariable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;

import com.misarel.everisk.checkers.CheckerMsg;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();
    private Application app;

    @Before
    public void startAgent() {
        app = RuntimeEnvironment.getApplication();
        FR.init(app, "test-app");
    }

    @Test
    public void packageInfoHelperKnowsInstalledPackages() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        installed.firstInstallTime = 1234L;
        // Installing through the shadow package manager is what makes the package visible to
        // PackageInfoHelper.
        shadowOf(app.getPackageManager()).installPackage(installed);
        PackageInfoHelper helper = new PackageInfoHelper(app);
        assertTrue(helper.hasPackage("com.example.installed"));
        assertFalse(helper.hasPackage("com.example.absent"));
        assertEquals(1234L, PackageInfoHelper.getInstallTime(app, "com.example.installed"));
        // An absent package gives -1 rather than an exception.
        assertEquals(-1L, PackageInfoHelper.getInstallTime(app, "com.example.absent"));
    }

    @Test
    public void rootCheckLooksForSuInEachPathFolder() throws Exception {
        File withSu = folders.newFolder("with-su");
        File withoutSu = folders.newFolder("without-su");
        assertTrue(new File(withSu, "su").createNewFile());
        // With PATH set to only the folder without su, the environment counts as safe.
        assertTrue(withEnvironmentVariable("PATH", withoutSu.getPath()).execute(EnvironmentCheck::isSafeEnvironment));
        // With su in the second PATH entry, the check must fail, so every entry is searched and
        // not just the first.
        assertFalse(withEnvironmentVariable("PATH", withoutSu + File.pathSeparator + withSu)
                .execute(EnvironmentCheck::isSafeEnvironment));
        // Of the two paths, only withSu/su exists, so the count is 1.
        assertEquals(1, RootDetector.countRootedPaths(new String[]{withSu + "/su", withoutSu + "/su"}));
    }

    @Test
    public void hashAndJsonValues() throws Exception {
        // The known MD5 of "abc", in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.md5String("abc"));
        JSONObject json = new JSONObject("{\"name\": \"value\", \"count\": 5}");
        assertEquals("value", JsonUtil.getJsonValue(json, "name", "default"));
        // count holds an int, so with a String default the default comes back; with a null
        // default, as below, the stored 5 is returned whatever its type.
        assertEquals("default", JsonUtil.getJsonValue(json, "count", "default"));
        assertEquals("default", JsonUtil.getJsonValue(json, "missing", "default"));
        assertEquals(5, JsonUtil.getJsonValue(json, "count", null));
    }

    @Test
    public void prefsCacheKeepsLongsAndJson() throws Exception {
        assertTrue(PrefsCache.setCachedLong("long", 42L));
        assertEquals(42L, PrefsCache.getCachedLong("long", -1L));
        PrefsCache.putCachedString("text", "not a number");
        // A stored string that is not a number gives the long default, and it gives null when read
        // as JSON.
        assertEquals(-1L, PrefsCache.getCachedLong("text", -1L));
        assertNull(PrefsCache.getCachedJson("text"));
        assertTrue(PrefsCache.setCachedJson("json", new JSONObject("{\"a\": [1, 2]}")));
        // The JSON comes back in compact form, without the spaces it was written with.
        assertEquals("{\"a\":[1,2]}", PrefsCache.getCachedJson("json").toString());
        PrefsCache.removeCached("json");
        assertNull(PrefsCache.getCachedString("json"));
        // Removing through DeviceInfo clears a key written through PrefsCache, so both work on the
        // same stored values.
        DeviceInfo.removeValue("long");
        assertEquals(-1L, PrefsCache.getCachedLong("long", -1L));
    }

    @Test
    public void deviceInfoGettersGiveThisMachinesValues() throws Exception {
        assertEquals(Build.FINGERPRINT, DeviceInfo.getBuildInfo());
        assertEquals(Build.VERSION.RELEASE, DeviceInfo.getOsVersion());
        assertEquals(System.getProperty("os.version"), DeviceInfo.getKernelVersion());
        assertEquals(String.join(",", Build.SUPPORTED_ABIS), DeviceInfo.getCpuInfo());
        assertEquals(Build.MODEL, ((Map<?, ?>) DeviceInfo.getBuildFields()).get("MODEL"));
        // Read straight from /proc and trimmed, to match the helper's value.
        assertEquals(new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/random/boot_id"))).trim(), DeviceInfo.getBootId());
        assertTrue(DeviceInfo.getMountInfo().contains(" / "));
        assertTrue(DeviceInfo.getSystemProperty(0).contains("="));
        // Index 0 gives a key=value entry; an index equal to the property count, one past the last
        // entry, gives null.
        assertNull(DeviceInfo.getSystemProperty(System.getProperties().size()));
        assertTrue(DeviceInfo.getAppInfo(app).startsWith(app.getPackageName()));
        // Mode 0 is private mode; this creates an empty report.txt in the app's files folder.
        app.openFileOutput("report.txt", 0).close();
        assertTrue(DeviceInfo.getFileList().contains("report.txt"));
        assertTrue(DeviceInfo.isPathExists(app.getFilesDir() + "/report.txt"));
        assertEquals(app.getClass(), DeviceInfo.getClassInfo());
        // The cast shows the map stores the processor count as a Long, not an Integer.
        assertEquals((long) Runtime.getRuntime().availableProcessors(), ((Map<?, ?>) DeviceInfo.getRuntimeInfo()).get("processors"));
        assertTrue(((List<?>) DeviceInfo.getThreadInfo()).contains(Thread.currentThread().getName()));
        assertEquals(System.getenv(), DeviceInfo.getSettings());
        // Robolectric's SystemClock does not advance on its own, so both reads give the same
        // value.
        assertEquals(SystemClock.elapsedRealtime(), DeviceInfo.getUptime());
        assertEquals(Locale.getDefault().toString(), DeviceInfo.getLocale());
        assertFalse(DeviceInfo.isDebuggerAttached());
    }

    @Test
    public void deviceInfoPutsChecksAndVerifies() throws Exception {
        JSONObject json = new JSONObject();
        Map<String, Object> map = new HashMap<>();
        // Arguments go value first and key second, for both a JSONObject and a Map.
        DeviceInfo.putValue(json, 7, "seven");
        DeviceInfo.putValue(map, "x", "key");
        assertEquals(7, json.get("seven"));
        assertEquals("x", map.get("key"));
        CheckerMsg msg = new CheckerMsg("root", "report", "env", "found", "detail");
        // The type must match the message's first constructor argument and the bytes must match
        // "found"; changing either one gives false.
        assertTrue(DeviceInfo.verifyPayload("root", "found".getBytes(StandardCharsets.UTF_8), msg));
        assertFalse(DeviceInfo.verifyPayload("debug", "found".getBytes(StandardCharsets.UTF_8), msg));
        assertFalse(DeviceInfo.verifyPayload("root", "other".getBytes(StandardCharsets.UTF_8), msg));
        // This replaces every flag with DEBUGGABLE alone.
        app.getApplicationInfo().flags = ApplicationInfo.FLAG_DEBUGGABLE;
        // checkFlag is true when the flag's presence matches the expected boolean: DEBUGGABLE is
        // present and expected, and SYSTEM is absent and expected absent, while expecting SYSTEM
        // to be present gives false.
        assertTrue(DeviceInfo.checkFlag(true, ApplicationInfo.FLAG_DEBUGGABLE));
        assertTrue(DeviceInfo.checkFlag(false, ApplicationInfo.FLAG_SYSTEM));
        assertFalse(DeviceInfo.checkFlag(true, ApplicationInfo.FLAG_SYSTEM));
    }
}
