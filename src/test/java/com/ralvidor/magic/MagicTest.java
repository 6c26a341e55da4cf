/*
 * Tests Magic, its Unity plug-in and its helpers. These cover init and the lifecycle of modules
 * set before or after onCreate, and the Ralvidor ID kept in PlayerPrefs and a record file. They
 * also cover the debug manifest keys, file access, JSONHelper's dump and make, and device info.
 * Magic keeps its state in static fields, so newLaunch resets them by reflection before each test,
 * and relaunch then calls onCreate the way a new start of the app would. The Module stub counts
 * each lifecycle call it gets, so tests can check how often a module was started, paused and
 * resumed.
 */
package com.ralvidor.magic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.ralvidor.Statics;
import com.ralvidor.UnityHostExample;
import com.ralvidor.darkmatter.gameservice.manifest;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MagicTest {
    public enum Suit { CLUBS, HEARTS }

    /** An analytics module as the game hands one in. */
    static class Module implements IAnalyticsTracker {
        /**
         * One counter per lifecycle call. IsInitialized is true once Initialize has run at least
         * once.
         */
        int initialized, paused, resumed;

        public void Initialize() { initialized++; }
        public boolean IsInitialized() { return initialized > 0; }
        public void onPause() { paused++; }
        public void onResume() { resumed++; }
        /**
         * The event methods do nothing, since only the lifecycle calls are checked.
         */
        public void SendPurchaseEvent(String productSku, float dollars, String transactionId, String productCategory, String... extra_params) {}
        public void SendAnalyticsEvent(String event_category, String event_action, String event_label, String custom_dimension_key, String custom_dimension_value, String... extra_params) {}
    }

    private Activity activity;

    @Before
    public void startEngine() throws ReflectiveOperationException {
        activity = UnityHostExample.startEngine();
        // The manifest singleton is reset as well, since tests set values into it and read them
        // back through Magic.
        newLaunch();
        manifest.reset();
    }

    /** Magic's state as a new launch of the app finds it. */
    private static void newLaunch() throws ReflectiveOperationException {
        // The names must match Magic's fields exactly, or getDeclaredField throws and every test
        // fails in setup. Boolean fields go back to false and the others to null.
        Statics.clear(Magic.class, "_initialized", "_ralvidorID", "_checkedCachedMID", "_userID", "_checkedCachedUID",
                "_manifest", "_analytics", "_morefunadapi", "_mainActivity");
        Statics.clear(NativeUtilities.class, "localRecord");
    }

    private void relaunch() throws ReflectiveOperationException {
        newLaunch();
        // onCreate gets the activity, game ID, user ID, the dev and prod values and the debug
        // flag.
        Magic.onCreate(activity, "game-1", "user-1", "dev", "prod", false);
    }

    private static File localRecord() {
        // The record file lives under the com.ralvidor.magic directory, apart from DarkMatter's
        // record.
        return new File(Environment.getExternalStorageDirectory() + "/Android/data/com.ralvidor.magic/files/LocalRecord.dat");
    }

    @Test
    public void initStartsMagicFromUnityWithItsModules() {
        Module analytics = new Module();
        Magic.setManifest(manifest.getInstance());
        Magic.setAnalytics(analytics);

        // The manifest and analytics modules are set first, so init initializes each of them once
        // and also stores the user ID in PlayerPrefs.
        MagicUnityPlugin.init("game-1", "user-7", "token-1", false);

        assertTrue(Magic.isInitialized());
        assertEquals("token-1", Magic.getGameToken());
        assertEquals("user-7", Magic.getUserID());
        assertEquals("user-7", PlayerPrefs.GetString(Magic.PREFSKEY_USERID));
        assertTrue(manifest.getInstance().IsInitialized());
        assertEquals(1, analytics.initialized);

        // A second init changes nothing: the game ID and token stay from the first call, and the
        // module is not initialized again.
        MagicUnityPlugin.init("game-2", "user-8", "token-2", true);
        assertEquals("game-1", Magic.getGameID());
        assertEquals("token-1", Magic.getGameToken());
        assertEquals(1, analytics.initialized);
    }

    @Test
    public void debugBuildGetsTheSameToken() {
        MagicUnityPlugin.init("game-1", "user-7", "token-1", true);

        assertTrue(Magic.isDebugBuild());
        assertEquals("token-1", Magic.getGameToken());
    }

    @Test
    public void externallySetManifestReachesTheManifestModule() {
        Magic.setManifest(manifest.getInstance());
        MagicUnityPlugin.init("game-1", "user-7", "token-1", false);

        MagicUnityPlugin.externallySetManifest("{\"greeting\":\"hello\"}");

        assertEquals("hello", Magic.getManifest().getValue(String.class, "", "greeting"));
    }

    @Test
    public void externallySetManifestWithoutAModuleIsDropped() {
        // No manifest module was set before init.
        MagicUnityPlugin.init("game-1", "user-7", "token-1", false);

        MagicUnityPlugin.externallySetManifest("{\"greeting\":\"hello\"}");

        // Without a module the JSON is dropped, and it does not reach the manifest singleton
        // either.
        assertNull(Magic.getManifest());
        assertEquals("", manifest.getInstance().getValue(String.class, "", "greeting"));
    }

    @Test
    public void ralvidorIDComesFromPlayerPrefsThenTheLocalRecord() throws Exception {
        relaunch();
        // The second call replaces the first, so the relaunch reads mid-1.
        Magic.setRalvidorID("mid-0");
        Magic.setRalvidorID("mid-1");

        relaunch();
        assertEquals("mid-1", Magic.getRalvidorID());

        // With PlayerPrefs wiped, the record file still supplies the ID.
        PlayerPrefs.DeleteAll();
        relaunch();
        assertEquals("mid-1", Magic.getRalvidorID());

        // Version "2.0.0" is outside the accepted range, so with PlayerPrefs also empty the ID
        // comes back null.
        Files.write(localRecord().toPath(),
                "{\"fileVersion\":\"2.0.0\",\"userInfo\":{\"ralvidorID\":\"mid-2\"}}".getBytes(StandardCharsets.UTF_8));
        PlayerPrefs.DeleteAll();
        relaunch();
        assertNull(Magic.getRalvidorID());
    }

    @Test
    public void debugManifestInfoIsClearedWhole() throws Exception {
        relaunch();
        // The debug token is stored under its own PlayerPrefs key.
        Magic.setDebugManifestInfo(true, "token-d", "9.9.9");
        assertEquals("token-d", PlayerPrefs.GetString(Magic.PREFSKEY_MANIFEST_GAME_TOKEN));

        // Clearing removes all three debug keys, not only the token written above.
        Magic.clearDebugManifestInfo();

        assertFalse(PlayerPrefs.HasKey(Magic.PREFSKEY_MANIFEST_PRODUCTION_URL));
        assertFalse(PlayerPrefs.HasKey(Magic.PREFSKEY_MANIFEST_GAME_TOKEN));
        assertFalse(PlayerPrefs.HasKey(Magic.PREFSKEY_MANIFEST_GAME_VERSION));
    }

    @Test
    public void modulesSetAfterOnCreateStartAtOnceAndGetPauseAndResume() throws Exception {
        Module analytics = new Module();
        Magic.setAnalytics(analytics);
        // A module set before onCreate is started by onCreate and then receives each pause and
        // resume.
        Magic.onCreate(activity, "game-1", "user-1", "dev", "prod", false);
        Magic.onPause();
        Magic.onResume();
        assertEquals(1, analytics.paused);
        assertEquals(1, analytics.resumed);

        Module moreFun = new Module();
        // Modules set after onCreate are initialized at once. The manifest singleton follows the
        // same rule.
        Magic.setMoreFunAdAPI(moreFun);
        assertEquals(1, moreFun.initialized);
        Magic.setManifest(manifest.getInstance());
        assertTrue(manifest.getInstance().IsInitialized());

        // A pause reaches every module set so far: the analytics module for the second time and
        // the late module for the first.
        Magic.onPause();
        assertEquals(2, analytics.paused);
        assertEquals(1, moreFun.paused);
    }

    @Test
    public void filesAreWrittenReadBackAndDeletedUnderTenMiB() throws Exception {
        byte[] data = "card".getBytes(StandardCharsets.UTF_8);
        // No activity before onCreate: nothing to read or write, and no crash.
        assertNull(AndroidFileUtilities.getBytesFromFile("hand.dat", "saves", false));
        // Until onCreate runs there is no activity, so reads return null and writes return false.
        assertNull(AndroidFileUtilities.getBytesFromCacheFile("hand.dat"));
        assertFalse(AndroidFileUtilities.writeBytesToFile("hand.dat", "saves", false, data));

        relaunch();

        assertTrue(AndroidFileUtilities.writeBytesToCacheFile("hand.dat", data));
        assertArrayEquals(data, AndroidFileUtilities.getBytesFromCacheFile("hand.dat"));
        assertTrue(AndroidFileUtilities.deleteCacheFile("hand.dat"));
        assertNull(AndroidFileUtilities.getBytesFromCacheFile("hand.dat"));
        assertTrue(AndroidFileUtilities.writeBytesToFile("hand.dat", "saves", false, data));
        assertArrayEquals(data, AndroidFileUtilities.getBytesFromFile("hand.dat", "saves", false));

        // A null or empty name is refused: the write and the delete return false, and getCacheFile
        // returns null.
        assertFalse(AndroidFileUtilities.writeBytesToCacheFile(null, data));
        assertFalse(AndroidFileUtilities.writeBytesToCacheFile("", data));
        assertFalse(AndroidFileUtilities.deleteCacheFile(""));
        assertNull(AndroidFileUtilities.getCacheFile(null));

        // An array of exactly the limit is refused. A file made full size directly is refused on
        // read too.
        byte[] tooBig = new byte[AndroidFileUtilities.DEFAULT_MAX_FILE_SIZE];
        assertFalse(AndroidFileUtilities.writeBytesToFile("big.dat", "saves", false, tooBig));
        assertFalse(AndroidFileUtilities.writeBytesToCacheFile("big.dat", tooBig));
        try (RandomAccessFile file = new RandomAccessFile(new File(activity.getCacheDir(), "big.dat"), "rw")) {
            file.setLength(AndroidFileUtilities.DEFAULT_MAX_FILE_SIZE);
        }
        assertNull(AndroidFileUtilities.getBytesFromCacheFile("big.dat"));
    }

    public static class Hand {
        public String owner;
        public int score;
        public boolean dealer;
        public Suit trump;
        /**
         * items is a List<Object>, to check that a list with no element type still comes back
         * equal.
         */
        public List<Object> items;
        public Map<String, Integer> points;
        public Integer bonus;
        public Hand partner;
        public List<String> cards;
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
        hand.items = Arrays.<Object>asList("a", "b");
        hand.points = new HashMap<String, Integer>();
        hand.points.put("round1", 25);
        hand.bonus = 5;
        hand.partner = new Hand();
        hand.partner.owner = "Bob";
        hand.cards = Arrays.asList("R1", "B12");
        hand.rounds = Arrays.asList(10, 35);
        hand.tricks = Arrays.asList(hand.partner);
        hand.melds = Arrays.asList(Arrays.asList("R1", "R2"));

        JSONObject dumped = new JSONObject(JSONHelper.Dump(hand));
        Hand back = JSONHelper.Make(Hand.class, dumped);

        assertEquals("Ann", back.owner);
        assertEquals(45, back.score);
        assertTrue(back.dealer);
        assertEquals(Suit.HEARTS, back.trump);
        assertEquals(hand.items, back.items);
        assertEquals(hand.points, back.points);
        // The boxed Integer bonus is written as the string "5".
        assertEquals("5", dumped.getString("bonus"));
        assertEquals("Bob", back.partner.owner);
        assertEquals(hand.cards, back.cards);
        assertEquals(hand.rounds, back.rounds);
        assertEquals("Bob", back.tricks.get(0).owner);
        assertEquals(hand.melds, back.melds);
        // Make fills a List<Object> field from a JSON array of strings.
        assertEquals(Arrays.asList("a", "b"), JSONHelper.Make(Hand.class, new JSONObject("{\"items\":[\"a\",\"b\"]}")).items);
        assertEquals(Arrays.asList("1"), JSONHelper.MakeMap(List.class, new JSONObject("{\"a\":[\"1\"]}")).get("a"));
        // Dumping a map whose value is a Hand writes the Hand as a nested object under its key.
        assertEquals("Bob", new JSONObject(JSONHelper.Dump(Collections.singletonMap("seat", hand.partner))).getJSONObject("seat").getString("owner"));
    }

    @Test
    public void nullsAreDumpedAsJSONNullUnlessOmitted() {
        Map<String, Object> tree = new HashMap<String, Object>();
        tree.put("partner", null);

        // By default a null value is written as JSON null.
        assertEquals("{\"partner\":null}", JSONHelper.Dump(tree));
        // Dump(tree, false, true) leaves null entries out, so the map dumps as {}.
        assertEquals("{}", JSONHelper.Dump(tree, false, true));
        // Inside a list, a null element stays as JSON null.
        assertEquals("[null]", JSONHelper.Dump(Arrays.asList((Object) null)));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void countryAndLanguageFollowTheActivitysLocale() throws Exception {
        relaunch();

        // Magic reads the country and language from the activity's locale. The language is
        // French's display name in the JVM's default locale.
        assertEquals("FR", NativeUtilities.getCountryCode());
        assertEquals(Locale.FRENCH.getDisplayLanguage(), NativeUtilities.getLanguage());
    }

    @Test
    public void simulatorIsAProductNamedSdk() {
        // A product such as "sdk_gphone64_arm64" is treated as a simulator, and "husky" is not.
        ShadowBuild.setProduct("sdk_gphone64_arm64");
        assertTrue(NativeUtilities.isSimulator());

        ShadowBuild.setProduct("husky");
        assertFalse(NativeUtilities.isSimulator());
    }
}
