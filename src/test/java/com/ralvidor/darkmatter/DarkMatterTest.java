/*
 * Tests DarkMatter and its helpers through the calls the engine makes. These cover
 * DarkMatterUnityPlugin's init and manifest setter, and the manifest singleton's typed lookups,
 * expiry and saved copy. They also cover the Ralvidor ID kept in PlayerPrefs and in a record file
 * on external storage, file access through AndroidFileUtilities, and JSONHelper's round trip.
 * Before each test the engine is started, DarkMatter and the manifest are reset and the static
 * localRecord is cleared, so no state carries over between tests. The proxy properties are cleared
 * after each test. relaunch repeats the reset and then initializes, acting as a new start of the
 * app.
 */
package com.ralvidor.darkmatter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;

import com.ralvidor.Statics;
import com.ralvidor.UnityHostExample;
import com.ralvidor.darkmatter.gameservice.manifest;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DarkMatterTest {
    /**
     * When this PlayerPrefs key is present, preInitialize loads the manifest saved in the cache
     * file; when it is gone, it does not.
     */
    private static final String HASH_KEY = "Ralvidor.Libraries.DarkMatter.Manifest.Hash";
    /**
     * PlayerPrefs key holding the manifest's expiry time, stored as a string of epoch
     * milliseconds.
     */
    private static final String EXPIRY_KEY = "Ralvidor.Libraries.DarkMatter.Manifest.manifestExpiryTimestamp";
    /**
     * One week in milliseconds: 604800 seconds times 1000. When the manifest gives no
     * expiryPeriod, the first expiry lands at least this far ahead.
     */
    private static final long WEEK_MILLIS = 604800L * 1000;

    /**
     * Used to check that getValue turns a name such as "HEARTS" into the matching enum constant.
     */
    public enum Suit { CLUBS, HEARTS }

    private Activity activity;

    @Before
    public void startEngine() throws ReflectiveOperationException {
        activity = UnityHostExample.startEngine();
        // reset comes before preInitialize so the new instance takes this test's activity.
        // Clearing localRecord keeps a record loaded in an earlier test from being reused.
        DarkMatter.reset();
        DarkMatter.getInstance().preInitialize(activity);
        manifest.reset();
        Statics.clear(NativeUtilities.class, "localRecord");
    }

    @After
    public void clearProxy() {
        // System properties outlive a single test, so a proxy left set here would change
        // getDeviceProxyUri in later tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** A new launch: DarkMatter, its record and the game's start are all new. */
    private DarkMatter relaunch() throws ReflectiveOperationException {
        // Unlike startEngine this does not call preInitialize again, because reset keeps the
        // activity (see the first test). initialize then starts DarkMatter the way a new launch
        // would.
        DarkMatter.reset();
        Statics.clear(NativeUtilities.class, "localRecord");
        DarkMatter.getInstance().initialize("game-1", "dev", "prod", false);
        return DarkMatter.getInstance();
    }

    private static File localRecord() {
        // The record file lives under the com.ralvidor.darkmatter directory in external storage.
        // The tests read and write it directly to see what DarkMatter stored.
        return new File(Environment.getExternalStorageDirectory() + "/Android/data/com.ralvidor.darkmatter/files/LocalRecord.dat");
    }

    private static void writeLocalRecord(String version, String mid) throws Exception {
        localRecord().getParentFile().mkdirs();
        // Builds the smallest record DarkMatter reads. For example, ("1.2", "kept") gives
        // {"fileVersion":"1.2","userInfo":{"ralvidorID":"kept"}}.
        String json = "{\"fileVersion\":\"" + version + "\",\"userInfo\":{\"ralvidorID\":\"" + mid + "\"}}";
        Files.write(localRecord().toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void initStartsDarkMatterFromUnityAndResetKeepsOnlyTheActivity() {
        DarkMatterUnityPlugin.init("game-1", "token-1", false);

        DarkMatter darkMatter = DarkMatter.getInstance();
        assertTrue(darkMatter.isInitialized());
        assertEquals("game-1", darkMatter.getGameID());
        assertEquals("token-1", darkMatter.getGameToken());
        assertEquals("5.5.8", darkMatter.getGameVersion());
        assertTrue(darkMatter.getSDKVersions().contains(DarkMatter.SDK_VERSION));
        assertEquals("1500000189", DarkMatterUnityPlugin.getBundleVersion());

        // reset clears the game ID and the initialized flag but keeps the activity, so init can
        // run again without another preInitialize.
        DarkMatter.reset();
        assertSame(activity, DarkMatter.getInstance().getActivity());
        assertFalse(DarkMatter.getInstance().isInitialized());
        assertNull(DarkMatter.getInstance().getGameID());

        // A debug init still reports the token it was given, the same as a release init.
        DarkMatterUnityPlugin.init("game-1", "token-1", true);
        assertTrue(DarkMatter.getInstance().isDebugBuild());
        assertEquals("token-1", DarkMatter.getInstance().getGameToken());
    }

    @Test
    public void externallySetManifestFromUnityIsReadBack() {
        DarkMatterUnityPlugin.externallySetManifest("{\"greeting\":\"hello\"}");

        assertEquals("hello", manifest.getInstance().getValue(String.class, "", "greeting"));
    }

    @Test
    public void getValueConvertsStringsWalksKeyPathsAndFallsBackToTheDefault() throws Exception {
        // Every leaf value is a string or a nested object. getValue turns "42" into 42 and "true"
        // into true, and follows game, mode and suit in turn to reach the enum.
        DarkMatterUnityPlugin.externallySetManifest("{\"count\":\"42\",\"on\":\"true\","
                + "\"game\":{\"mode\":{\"suit\":\"HEARTS\"}},\"node\":{\"list\":[1,2,\"x\"],\"flag\":true}}");
        manifest m = manifest.getInstance();

        assertEquals(Integer.valueOf(42), m.getValue(Integer.class, 0, "count"));
        assertEquals(Boolean.TRUE, m.getValue(Boolean.class, false, "on"));
        assertEquals(Suit.HEARTS, m.getValue(Suit.class, Suit.CLUBS, "game", "mode", "suit"));
        JSONObject node = m.getValue(JSONObject.class, null, "node");
        // Read through a JSONObject lookup, the numbers in the list come back as the strings "1"
        // and "2", and the flag comes back as the string "true".
        assertEquals("[\"1\",\"2\",\"x\"]", node.getJSONArray("list").toString());
        assertEquals("true", node.getString("flag"));
        // A missing key on the path, an empty path, and a node of the wrong type ("game" is an
        // object, not an Integer) each give the default.
        assertEquals("none", m.getValue(String.class, "none", "game", "missing", "suit"));
        assertEquals("none", m.getValue(String.class, "none"));
        assertEquals(Integer.valueOf(7), m.getValue(Integer.class, 7, "game"));
    }

    @Test
    public void invalidManifestJSONLeavesTheManifestAsItWas() {
        DarkMatterUnityPlugin.externallySetManifest("{\"greeting\":\"hello\"}");
        // The truncated JSON fails to parse, and the manifest set just before stays in place.
        DarkMatterUnityPlugin.externallySetManifest("{\"greeting\":");

        assertEquals("hello", manifest.getInstance().getValue(String.class, "", "greeting"));
    }

    @Test
    public void deviceProxyUriNeedsBothHostAndPort() {
        System.setProperty("http.proxyHost", "proxy.local");
        assertNull(DarkMatterUnityPlugin.getDeviceProxyUri());

        System.setProperty("http.proxyPort", "8080");
        assertEquals("http://proxy.local:8080", DarkMatterUnityPlugin.getDeviceProxyUri());

        System.clearProperty("http.proxyHost");
        assertNull(DarkMatterUnityPlugin.getDeviceProxyUri());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void countryCodeFollowsTheActivitysLocale() {
        // The fr-rFR qualifier in the annotation above gives the activity a French locale for
        // France, so the country code comes from the activity's locale and reads FR.
        DarkMatterUnityPlugin.init("game-1", "token-1", false);

        assertEquals("FR", DarkMatterUnityPlugin.getCountryCode());
    }

    @Test
    public void deviceIDStaysEmptyWithoutGooglePlayServicesOnTheDevice() throws InterruptedException {
        DarkMatterUnityPlugin.init("game-1", "token-1", false);
        // Waits for init's background and posted work before reading, so the empty ID is the final
        // result and not a lookup still running.
        UnityHostExample.runPostedWork();

        assertEquals("", DarkMatterUnityPlugin.getDeviceID());
        assertEquals("", DarkMatter.getInstance().getDeviceID());
    }

    @Test
    public void ralvidorIDIsKeptInPlayerPrefsAndTheLocalRecord() throws Exception {
        // setRalvidorID writes both PlayerPrefs and the record file. Each relaunch drops the
        // in-memory state, so the IDs read afterwards come from storage.
        DarkMatter darkMatter = relaunch();
        darkMatter.setRalvidorID("mid-1");
        darkMatter.setUserID("user-1");
        assertEquals("mid-1", PlayerPrefs.GetString(DarkMatter.PREFSKEY_MAGMICID));
        assertTrue(new String(Files.readAllBytes(localRecord().toPath()), StandardCharsets.UTF_8).contains("\"mid-1\""));

        assertEquals("mid-1", relaunch().getRalvidorID());
        assertEquals("user-1", relaunch().getUserID());

        // With PlayerPrefs wiped, the ID is recovered from the record file and written back into
        // PlayerPrefs.
        PlayerPrefs.DeleteAll();
        assertEquals("mid-1", relaunch().getRalvidorID());
        assertEquals("mid-1", PlayerPrefs.GetString(DarkMatter.PREFSKEY_MAGMICID));
    }

    @Test
    public void localRecordIsReadOnlyForVersionsStrictlyBetweenZeroAndTwo() throws Exception {
        // Each pair is a file version and the ID expected after relaunch. "0.0.0" and "2.0.0" give
        // null, while "0.9" and "1.9.9" are read. Under Version's part-by-part comparison, only
        // versions above 0 and below 2 are accepted.
        String[][] cases = { { "0.0.0", null }, { "2.0.0", null }, { "0.9", "mid-0.9" }, { "1.9.9", "mid-1.9.9" } };
        for (String[] c : cases) {
            // PlayerPrefs is emptied first so the ID can only come from the file.
            PlayerPrefs.DeleteAll();
            writeLocalRecord(c[0], "mid-" + c[0]);
            // The version string is the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], relaunch().getRalvidorID());
        }
    }

    @Test
    public void newerLocalRecordIsNotOverwritten() throws Exception {
        // A record at version "1.2" is inside the accepted range, so the relaunch reads it.
        writeLocalRecord("1.2", "kept");
        DarkMatter darkMatter = relaunch();
        // The new ID takes effect in memory, but the file still holds "kept", as the check below
        // shows.
        darkMatter.setRalvidorID("new");

        assertEquals("new", darkMatter.getRalvidorID());
        assertTrue(new String(Files.readAllBytes(localRecord().toPath()), StandardCharsets.UTF_8).contains("\"kept\""));
    }

    @Test
    public void savedManifestIsLoadedOnlyWhileItsHashIsKept() {
        DarkMatter.getInstance().initialize("game-1", "dev", "prod", false);
        // The saved manifest and its hash key must both be in place before preInitialize for the
        // saved copy to load.
        AndroidFileUtilities.writeBytesToCacheFile("darkmatter_manifest.dat", "{\"greeting\":\"saved\"}".getBytes(StandardCharsets.UTF_8));
        PlayerPrefs.SetString(HASH_KEY, "hash-1");
        manifest m = manifest.getInstance();
        m.preInitialize();
        assertEquals("saved", m.getValue(String.class, "", "greeting"));

        // invalidateManifest deletes the hash key. After a reset, preInitialize no longer loads
        // the saved copy, and the default comes back.
        m.invalidateManifest();
        assertFalse(PlayerPrefs.HasKey(HASH_KEY));
        manifest.reset();
        manifest.getInstance().preInitialize();
        assertEquals("", manifest.getInstance().getValue(String.class, "", "greeting"));
    }

    @Test
    public void manifestExpiresAfterItsPeriodInSeconds() {
        DarkMatter.getInstance().initialize("game-1", "dev", "prod", false);
        manifest m = manifest.getInstance();

        // before is read ahead of preInitialize, so with no expiryPeriod the stored expiry is at
        // least 604800 seconds later.
        long before = System.currentTimeMillis();
        m.preInitialize();
        long expiry = Long.parseLong(PlayerPrefs.GetString(EXPIRY_KEY));
        assertTrue(expiry >= before + WEEK_MILLIS);
        assertFalse(m.hasManifestExpiryElapsed());

        // initialize applies the expiryPeriod of "60" seconds. Deleting the stored expiry makes
        // the next preInitialize compute a new one, 60000 ms after that moment, and the check
        // bounds it on both sides.
        m.externallySetManifest("{\"manifest\":{\"expiryPeriod\":\"60\"}}");
        m.initialize();
        PlayerPrefs.DeleteKey(EXPIRY_KEY);
        before = System.currentTimeMillis();
        m.preInitialize();
        expiry = Long.parseLong(PlayerPrefs.GetString(EXPIRY_KEY));
        assertTrue(expiry >= before + 60000 && expiry <= System.currentTimeMillis() + 60000);

        // An expiry one millisecond in the past, reloaded by preInitialize, makes
        // hasManifestExpiryElapsed true.
        PlayerPrefs.SetString(EXPIRY_KEY, Long.toString(System.currentTimeMillis() - 1));
        m.preInitialize();
        assertTrue(m.hasManifestExpiryElapsed());
    }

    @Test
    public void currentServerTimestampAddsTheTimePassedSinceTheLastCheck() {
        DarkMatter.getInstance().initialize("game-1", "dev", "prod", false);
        long server = 1700000000000L;
        // The estimate is the last server time plus the time since timeOfLastCheck. A check made
        // 90000 ms ago gives server + 90000, and the upper bound leaves 10 seconds for the test
        // itself.
        PlayerPrefs.SetString("Ralvidor.Libraries.DarkMatter.Manifest.lastServerTimestamp", Long.toString(server));
        PlayerPrefs.SetString("Ralvidor.Libraries.DarkMatter.Manifest.timeOfLastCheck", Long.toString(System.currentTimeMillis() - 90000));
        manifest.getInstance().preInitialize();

        long estimate = manifest.getInstance().getCurrentServerTimestamp().getTime();
        assertTrue(estimate >= server + 90000 && estimate < server + 100000);
    }

    @Test
    public void externalStorageNeedsThePermissionAndAMount() {
        // startEngine mounted storage and granted both permissions, so storage starts out
        // writable.
        assertTrue(AndroidFileUtilities.isExternalStorageWritable());

        // A read-only mount allows reading but not writing. An unmounted card allows neither.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(AndroidFileUtilities.isExternalStorageReadable());
        assertFalse(AndroidFileUtilities.isExternalStorageWritable());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(AndroidFileUtilities.isExternalStorageReadable());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With both permissions denied, even mounted storage is neither readable nor writable.
        shadowOf(activity.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(AndroidFileUtilities.isExternalStorageReadable());
        assertFalse(AndroidFileUtilities.isExternalStorageWritable());
    }

    @Test
    public void filesAreWrittenReadBackAndDeletedInCacheAndInternalStorage() {
        byte[] data = "card".getBytes(StandardCharsets.UTF_8);

        // Cache files go to the activity's cache directory. After a delete, a read gives null
        // rather than throwing.
        assertTrue(AndroidFileUtilities.writeBytesToCacheFile("hand.dat", data));
        assertArrayEquals(data, AndroidFileUtilities.getBytesFromCacheFile("hand.dat"));
        assertTrue(AndroidFileUtilities.deleteCacheFile("hand.dat"));
        assertNull(AndroidFileUtilities.getBytesFromCacheFile("hand.dat"));

        // With false, the file is written under the app's internal files directory in the "saves"
        // folder, as the getFilesDir check shows.
        assertTrue(AndroidFileUtilities.writeBytesToFile("hand.dat", "saves", false, data));
        assertArrayEquals(data, AndroidFileUtilities.getBytesFromFile("hand.dat", "saves", false));
        assertTrue(new File(activity.getFilesDir(), "saves/hand.dat").exists());
    }

    @Test
    public void filesOfTenMiBOrMoreAreRefused() throws Exception {
        // An array of exactly DEFAULT_MAX_FILE_SIZE bytes is refused, so only sizes below the
        // limit can be written.
        byte[] tooBig = new byte[AndroidFileUtilities.DEFAULT_MAX_FILE_SIZE];
        assertFalse(AndroidFileUtilities.writeBytesToCacheFile("big.dat", tooBig));
        assertFalse(AndroidFileUtilities.writeBytesToFile("big.dat", "saves", false, tooBig));

        // The file is made full size directly, bypassing the write check, to test reads alone. The
        // default limit refuses it and a limit one byte higher reads it, so the size must be
        // strictly below the limit given.
        try (RandomAccessFile file = new RandomAccessFile(new File(activity.getCacheDir(), "big.dat"), "rw")) {
            file.setLength(AndroidFileUtilities.DEFAULT_MAX_FILE_SIZE);
        }
        assertNull(AndroidFileUtilities.getBytesFromCacheFile("big.dat"));
        assertTrue(AndroidFileUtilities.getBytesFromCacheFile("big.dat", AndroidFileUtilities.DEFAULT_MAX_FILE_SIZE + 1) != null);
    }

    /**
     * Has one field of each kind the round trip is checked on: string, primitives, enum, list,
     * map, boxed number, nested object, list of objects and list of lists.
     */
    public static class Hand {
        public String owner;
        public int score;
        public boolean dealer;
        public Suit trump;
        public List<String> cards;
        public Map<String, Integer> points;
        public Integer bonus;
        public Hand partner;
        public List<Integer> rounds;
        public List<Hand> tricks;
        public List<List<String>> melds;
    }

    @Test
    public void dumpThenMakeGivesTheObjectBack() throws Exception {
        Hand hand = new Hand();
        hand.owner = "Ann";
        hand.score = 45;
        hand.dealer = true;
        hand.trump = Suit.HEARTS;
        hand.cards = new ArrayList<String>(Arrays.asList("R1", "B12"));
        hand.points = new HashMap<String, Integer>();
        hand.points.put("round1", 25);
        hand.bonus = 5;
        hand.partner = new Hand();
        hand.partner.owner = "Bob";
        hand.rounds = Arrays.asList(10, 35);
        hand.tricks = Arrays.asList(hand.partner);
        hand.melds = Arrays.asList(Arrays.asList("R1", "R2"));

        // Dump gives a JSON string, and Make builds a new Hand from the parsed object.
        Hand back = JSONHelper.Make(Hand.class, new JSONObject(JSONHelper.Dump(hand)));

        assertEquals("Ann", back.owner);
        assertEquals(45, back.score);
        assertTrue(back.dealer);
        assertEquals(Suit.HEARTS, back.trump);
        assertEquals(hand.cards, back.cards);
        assertEquals(hand.points, back.points);
        assertEquals(hand.bonus, back.bonus);
        assertEquals("Bob", back.partner.owner);
        assertEquals(hand.rounds, back.rounds);
        assertEquals("Bob", back.tricks.get(0).owner);
        assertEquals(hand.melds, back.melds);
        // MakeMap with List.class turns every value into a list, so {"a":["1"]} gives ["1"] for
        // "a".
        assertEquals(Arrays.asList("1"), JSONHelper.MakeMap(List.class, new JSONObject("{\"a\":[\"1\"]}")).get("a"));

        // Mixes an already-made map with a plain Hand. Both are dumped as JSON objects, and
        // reading back with Object.class gives maps, so owner is a map entry on both.
        Map<String, Object> tree = new HashMap<String, Object>();
        tree.put("hand", JSONHelper.MakeMap(Object.class, new JSONObject(JSONHelper.Dump(hand))));
        tree.put("partner", hand.partner);
        Map<String, Object> treeBack = JSONHelper.MakeMap(Object.class, new JSONObject(JSONHelper.Dump(tree)));
        assertEquals("Ann", ((Map<?, ?>) treeBack.get("hand")).get("owner"));
        assertEquals("Bob", ((Map<?, ?>) treeBack.get("partner")).get("owner"));
    }
}
