/*
 * Checks LocalRepository against a Robolectric application. It covers the config from the bundled
 * asset or a saved copy, the per-language feed built from stored or bundled playlist feeds plus a
 * playlist of downloaded files, file lookup, thumbnails, deletion and the cleanup service, disk
 * space estimates, ad frequency, playback rules by connection, and the session id. JUnit makes a
 * new instance for each test, so every test starts with a fresh repository. Preferences go to the
 * "app" file through prefs(), and a download is faked by writing a one-byte file where FileStore
 * says the video lives. Expected ids and counts come from the bundled assets: English is first,
 * with playlists animals (a1 first, four videos) and songs (s1 to s4).
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import data.BackgroundExecutor;

import domain.Connectivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.colorcity.loolookids.data.local.CacheCleanupService;
import net.colorcity.loolookids.model.AppPlaylistFeed;
import net.colorcity.loolookids.model.AppVideosFeed;
import net.colorcity.loolookids.model.Video;
import net.colorcity.loolookids.model.VideosFeedApiModel;
import net.colorcity.loolookids.model.config.AdsConfig;
import net.colorcity.loolookids.model.config.AppConfigModel;
import net.colorcity.loolookids.model.config.AppLanguageModel;
import net.colorcity.loolookids.model.config.CdnModel;
import net.colorcity.loolookids.model.config.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LocalRepositoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalRepository repository = new LocalRepository(app);

    /**
     * Every caller commits, so the value is written before the next repository call reads it.
     */
    private SharedPreferences.Editor prefs() {
        return app.getSharedPreferences("app", Context.MODE_PRIVATE).edit();
    }

    private static List<String> ids(AppVideosFeed feed) {
        return feed.getFeeds().stream().map(it -> it.getPlaylist().getId()).collect(Collectors.toList());
    }

    private static List<String> videoIds(AppPlaylistFeed playlist) {
        return playlist.getFeed().getShortFormVideos().stream().map(Video::getIdentifier).collect(Collectors.toList());
    }

    /**
     * Positions index the feed as getFeed builds it, so video(0, 0) is a1 in animals and video(1,
     * 0) is s1 in songs. Building the feed also loads the config, and later tests rely on that.
     */
    private Video video(int playlist, int position) {
        return repository.getFeed().getFeeds().get(playlist).getFeed().getShortFormVideos().get(position);
    }

    private File download(Video video, long modified) throws Exception {
        // Only the first path FileStore lists for the key is written, and its folders are made
        // first. The modification time set here is what orders the downloaded playlist, with a
        // larger value meaning newer.
        File file = FileStore.INSTANCE.videoFiles(app, video.getVideoKey()).get(0);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        file.setLastModified(modified);
        return file;
    }

    /** The bundled config with the given languages and ads settings. */
    private AppConfigModel config(List<AppLanguageModel> languages, AdsConfig ads) {
        // The asset is loaded first so the copy has a base. Languages fall back to the asset's
        // when null, but ads are always replaced, so passing null drops the ads settings.
        repository.loadConfig();
        AppConfigModel config = repository.getConfig();
        return config.copy(languages != null ? languages : config.getLanguages(), ads);
    }

    @Test
    public void configComesFromTheBundledAssetOnceAndAStoredOneWins() {
        // getConfig is null until loadConfig runs. After a save, loading again through a second
        // instance must still give the saved language xx rather than the asset's en.
        assertNull(repository.getConfig());
        repository.loadConfig();
        AppLanguageModel english = repository.getConfig().getLanguages().get(0);
        assertEquals("en", english.getCode());
        assertEquals("songs", english.getPlaylists().get(1).getId());
        assertTrue(repository.getConfig().getAdsConfig().getEnabled());

        repository.saveConfig(config(List.of(new AppLanguageModel("xx", List.of())), null));
        new LocalRepository(app).loadConfig();
        assertEquals("xx", repository.getConfig().getLanguages().get(0).getCode());
    }

    @Test
    public void feedHasThePlaylistsOfTheLanguageInConfigOrder() {
        // getFeed needs no loadConfig beforehand. It defaults to en and keeps the playlists in
        // config order.
        AppVideosFeed feed = repository.getFeed();
        assertEquals("en", feed.getLanguage());
        assertEquals(List.of("animals", "songs"), ids(feed));
        assertEquals(List.of("s1", "s2", "s3", "s4"), videoIds(feed.getFeeds().get(1)));

        // A language with no config entry gives null, not an empty feed.
        repository.setLanguage("xx");
        assertNull(repository.getFeed());
    }

    @Test
    public void storedFeedServesOnlyItsLanguageAndAPlaylistWithNoFeedIsDropped() {
        // video builds the feed, which is also what makes getConfig non-null on the next line.
        Video puppy = video(0, 0);
        AppLanguageModel english = repository.getConfig().getLanguages().get(0);
        AppPlaylistFeed animals = new AppPlaylistFeed(english.getPlaylists().get(0),
                new VideosFeedApiModel(List.of(puppy), "en"));
        // A feed saved for the language replaces the bundled one, so animals shrinks from four
        // videos to a1 alone; the language is stored as well.
        repository.saveFeedForLanguage(english, new AppVideosFeed("en", List.of(animals)));
        assertEquals(List.of("a1"), videoIds(repository.getFeed().getFeeds().get(0)));
        assertEquals("en", repository.getStoredLanguage());

        // Saving the playlist's feed again tagged es and then reloading brings back the four
        // bundled videos: a stored feed in another language is not served for en.
        Prefs.instance.saveFeedForPlaylist("animals", new VideosFeedApiModel(List.of(puppy), "es"));
        assertEquals(4, repository.reloadFeed().getFeeds().get(0).getFeed().getShortFormVideos().size());

        // No stored feed and no bundled asset: the failed read is recorded and the playlist dropped.
        Playlist ghost = new Playlist(null, new CdnModel(""), "", "", "ghost", null, null, "", "", "", "");
        // The saved config lists ghost first, yet the reload still yields songs, so one failing
        // playlist does not stop the rest.
        repository.saveConfig(config(List.of(new AppLanguageModel("en", List.of(ghost, english.getPlaylists().get(1)))), null));
        assertEquals(List.of("songs"), ids(repository.reloadFeed()));
    }

    @Test
    public void downloadedPlaylistComesFirstNewestFirstOncePerVideo() throws Exception {
        Video puppy = video(0, 0);
        // Putting a1 into songs as well makes it appear in two playlists, which is how the test
        // checks that the downloaded playlist lists it only once.
        Prefs.instance.saveFeedForPlaylist("songs", new VideosFeedApiModel(List.of(video(1, 0), puppy), "en"));
        download(puppy, 1_000_000L);
        download(video(1, 0), 2_000_000L);
        // a1 has time 1,000,000 and s1 has 2,000,000, so s1 leads the downloaded playlist. That
        // playlist has id -1 and comes before animals and songs, and its videos are marked cached.
        AppVideosFeed feed = repository.reloadFeed();
        assertEquals(List.of("-1", "animals", "songs"), ids(feed));
        assertEquals(List.of("s1", "a1"), videoIds(feed.getFeeds().get(0)));
        assertTrue(feed.getFeeds().get(0).getFeed().getShortFormVideos().get(0).isCached());

        // With wifi_only set, or on a device that reports the leanback feature, the reload leaves
        // the downloaded playlist out entirely.
        prefs().putBoolean("wifi_only", true).commit();
        assertEquals(List.of("animals", "songs"), ids(repository.reloadFeed()));
        prefs().putBoolean("wifi_only", false).commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals(List.of("animals", "songs"), ids(repository.reloadFeed()));
    }

    @Test
    public void languageIsSetApartFromTheStoredOne() {
        // setLanguage changes only the language in use and saveLanguage changes only the stored
        // one; neither call touches the other.
        repository.setLanguage("es");
        repository.saveLanguage("fr");
        assertEquals("es", repository.getLanguage());
        assertEquals("fr", repository.getStoredLanguage());
    }

    @Test
    public void filesOfADownloadedVideoAreFoundThumbnailedAndDeleted() throws Exception {
        // Storage counts as empty until a file exists at a video's path.
        assertTrue(repository.isStorageEmpty());
        Video puppy = video(0, 0);
        File file = download(puppy, 1_000_000L);
        assertEquals(file.getAbsolutePath(), repository.getVideoPath(puppy));
        assertFalse(repository.isStorageEmpty());

        ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        repository.generateThumbnail(puppy);
        assertTrue(repository.isThumbnailCached(puppy));
        assertTrue(repository.getThumbNail(puppy).startsWith("file://"));

        // deleteVideo reports true and removes the thumbnail together with the video.
        assertTrue(repository.deleteVideo(puppy));
        assertFalse(repository.isVideoCached(puppy));
        assertFalse(repository.isThumbnailCached(puppy));

        download(puppy, 1_000_000L);
        // cleanupService only requests the service. Robolectric records the start without running
        // it, so the test checks the recorded intent and then builds and starts the service
        // itself.
        repository.cleanupService();
        assertEquals(CacheCleanupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(CacheCleanupService.class).create().startCommand(0, 1);
        // Waiting on an empty task lets the assertion see the cleanup's result; the test relies on
        // the executor finishing earlier work first.
        BackgroundExecutor.get().submit(() -> { }).get();
        assertTrue(repository.isStorageEmpty());
    }

    @Test
    public void diskSpaceCountsFreeBytesAndWhatIsLeftToDownload() throws Exception {
        // The counts are total, free and available blocks, so available bytes come out as 25
        // blocks times Robolectric's block size.
        ShadowStatFs.registerStats(FileStore.INSTANCE.rootDir(app), 100, 50, 25);
        assertEquals(25L * ShadowStatFs.BLOCK_SIZE, repository.getDiskSpace().getAvailableBytes());
        // Nothing is downloaded yet, so all eight feed videos (four in each playlist) count at
        // 2041 each; one download leaves seven.
        assertEquals(8 * 2041L, repository.getDiskSpace().getBytesToDownload());

        download(video(0, 0), 1_000_000L);
        assertEquals(7 * 2041L, repository.getDiskSpace().getBytesToDownload());
        // The +sw600dp qualifier doubles the per-video figure to 4082, so seven videos give
        // 28,574.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        assertEquals(7 * 4082L, repository.getDiskSpace().getBytesToDownload());
    }

    @Test
    public void adFrequencyTakesTheCountryEntryThenTheDefaultThenAFallback() {
        repository.loadConfig();
        AdsConfig ads = repository.getConfig().getAdsConfig();
        // Without a country, the value 4 applies and hasAdFrequency is false. With country US, the
        // entry 3 is used and counts as set. The leanback feature then changes the result to 5.
        assertEquals(4, repository.getAdFrequency());
        assertFalse(repository.hasAdFrequency());
        prefs().putString("country", "US").commit();
        assertEquals(3, repository.getAdFrequency());
        assertTrue(repository.hasAdFrequency());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals(5, repository.getAdFrequency());

        Map<String, Integer> none = Map.of();
        // With both maps empty, the 1 passed to copy comes back and hasAdFrequency is false again.
        // The second save differs only in its second argument, which turns on time-based ads and
        // makes the frequency 120 regardless of that 1.
        repository.saveConfig(config(null, ads.copy(true, false, none, none, null, 1, null, null, null)));
        assertEquals(1, repository.getAdFrequency());
        assertFalse(repository.hasAdFrequency());
        repository.saveConfig(config(null, ads.copy(true, true, none, none, null, 1, null, null, null)));
        assertTrue(repository.isTimeBasedAds());
        assertEquals(120, repository.getAdFrequency());
        // Setting cache_cleared makes hasAdFrequency true even without a country entry.
        prefs().putBoolean("cache_cleared", true).commit();
        assertTrue(repository.hasAdFrequency());
    }

    @Test
    public void playbackDependsOnTheConnectionAndTheMode() {
        // Modes 0 and 2 are allowed and mode 1 is not; wifi_only then forbids mode 2 as well.
        assertTrue(repository.isPlaybackAllowed(0));
        assertTrue(repository.isPlaybackAllowed(2));
        assertFalse(repository.isPlaybackAllowed(1));
        prefs().putBoolean("wifi_only", true).commit();
        assertFalse(repository.isPlaybackAllowed(2));
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Robolectric's default active network gives status 2, a connected Wi-Fi network gives 0,
        // and no active network gives 1.
        assertEquals(2, Connectivity.current().getStatus());
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals(0, Connectivity.current().getStatus());
        connectivity.setActiveNetworkInfo(null);
        assertEquals(1, Connectivity.current().getStatus());

        // Two calls with 2 and one with 1 leave a stored value with a count of 2; a call with 0
        // clears it.
        repository.updatePlaybackMode(2);
        repository.updatePlaybackMode(2);
        repository.updatePlaybackMode(1);
        assertTrue(repository.hasStoredValue());
        assertEquals(2, repository.getStoredCount());
        repository.updatePlaybackMode(0);
        assertFalse(repository.hasStoredValue());
    }

    @Test
    public void sessionIdIsNewEachTimeAndSyncIsMarked() {
        repository.generateSessionId();
        String first = repository.getSessionId();
        repository.generateSessionId();
        // Ids have a fixed length of 36 and differ between calls. Sync stays undone until
        // markSyncTime runs.
        assertEquals(36, first.length());
        assertNotEquals(first, repository.getSessionId());
        assertFalse(repository.isSyncDone());
        repository.markSyncTime();
        assertTrue(repository.isSyncDone());
    }
}
