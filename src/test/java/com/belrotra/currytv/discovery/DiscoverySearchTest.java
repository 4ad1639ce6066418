/*
 * Tests discovery search across channels, guide airings and games. DiscoveryController sends one
 * submitted request to each provider and passes every section, tagged with the request's ticket,
 * to the attached listener. The tests also call providers directly with a cursor, a cancel check
 * that always says no, and a sink. The access object hides the ids in hidden, labels a channel by
 * its name, and gives a fixed profile and revision. Sections land in shown under "kind:ticket",
 * and await polls there until one is no longer LOADING.
 */
package com.belrotra.currytv.discovery;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.data.GuideSearchRepository;
import com.belrotra.currytv.data.SportsRepository;
import com.belrotra.currytv.model.Channel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class DiscoverySearchTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();
    /**
     * Channel ids a test hides; canSee reports them as not visible.
     */
    private final Set<Integer> hidden = new HashSet<>();
    private final DiscoveryAccess access = new DiscoveryAccess() {
        @Override public boolean canSee(Channel channel) { return !hidden.contains(channel.id); }
        @Override public String label(Channel channel) { return channel.name; }
        @Override public String profileId() { return "default"; }
        @Override public long revision() { return 1; }
    };
    /**
     * A concurrent map because the listener may write while await reads on the test thread.
     */
    private final Map<String, DiscoverySection> shown = new ConcurrentHashMap<>();

    @After
    public void resetStubs() {
        // Clears the handler a game test installs on the sports schedule host.
        StubServers.reset("site.api.espn.com");
    }

    @Test
    public void aSearchFindsChannelsAndAiringsAndNothingForAnUnknownWord() throws Exception {
        // A guide saved by an earlier run, for YES Network: the best title match airs last.
        write("curry-metadata/guide.json", "{\"generated\":" + now + ",\"channels\":[{\"i\":4,\"id\":\"g\"}],"
                + "\"programs\":{\"g\":[" + program(0, "Hoops", "Recorded in Boston last night.") + ","
                + program(1, "Bostonian Tales", "") + "," + program(2, "Live from Boston Garden", "") + ","
                + program(3, "Boston", "") + "]}}");
        CatalogRepository catalog = new CatalogRepository(context);
        GuideSearchRepository guide = new GuideSearchRepository(context);
        // The guide index is built against the catalogue's cached snapshot.
        guide.update(catalog.cached());
        AiringDiscoveryProvider airings = new AiringDiscoveryProvider(guide, access);
        DiscoveryController controller = new DiscoveryController(Arrays.asList(
                new ChannelDiscoveryProvider(catalog, access), airings), Runnable::run);
        controller.attach((ticket, section) -> shown.put(section.kind + ":" + ticket, section));
        try {
            long ticket = controller.submit(request("boston"));
            assertEquals(Arrays.asList("ABC 7 Boston", "NBC 4 Boston", "NBC Sports Boston"),
                    titles(await(ticket, DiscoveryKind.CHANNEL)));
            DiscoverySection found = await(ticket, DiscoveryKind.AIRING);
            assertEquals(SectionStatus.READY, found.status);
            // Order follows match rank, not air time: the exact title Boston ranks 0, a title word
            // 1, a word prefix 2, and Hoops, which matches only in its description, 3.
            assertEquals(Arrays.asList("Boston", "Live from Boston Garden", "Bostonian Tales", "Hoops"), titles(found));
            List<Integer> ranks = new ArrayList<>();
            for (DiscoveryResult result : found.results) ranks.add(result.matchRank);
            assertEquals(Arrays.asList(0, 1, 2, 3), ranks);
            // A description-only match takes its snippet from the description.
            assertEquals("Recorded in Boston last night.", found.results.get(3).snippet);
            assertEquals(5, found.results.get(0).availability.get(0).channelId);

            ticket = controller.submit(request("zebrafish"));
            // An unknown word gives EMPTY sections, not ERROR.
            assertEquals(SectionStatus.EMPTY, await(ticket, DiscoveryKind.CHANNEL).status);
            assertEquals(SectionStatus.EMPTY, await(ticket, DiscoveryKind.AIRING).status);
        } finally {
            controller.close();
            airings.close();
            guide.close();
        }
    }

    @Test
    public void channelPagesFollowTheirCursorsAndABadCursorFails() {
        ChannelDiscoveryProvider channels = new ChannelDiscoveryProvider(new CatalogRepository(context), access);
        List<DiscoverySection> pages = new ArrayList<>();
        // The bundled catalog has 125 channels: three pages of 40 and one of 5.
        channels.search(request(""), null, () -> false, pages::add);
        channels.search(request(""), "3", () -> false, pages::add);
        assertEquals(40, pages.get(0).results.size());
        assertNull(pages.get(0).previousCursor);
        assertEquals("1", pages.get(0).nextCursor);
        assertEquals(5, pages.get(1).results.size());
        assertEquals("2", pages.get(1).previousCursor);
        assertNull(pages.get(1).nextCursor);
        // A leading zero and an oversized page number are both rejected by throwing, not by
        // returning an empty page.
        for (String bad : Arrays.asList("01", "1000001"))
            assertThrows(IllegalArgumentException.class, () -> channels.search(request(""), bad, () -> false, pages::add));
    }

    @Test
    public void aGameIsListedEvenWithNoPermittedChannel() throws Exception {
        StubServers.start();
        // The networks text closes and reopens a JSON string, so the first game lists TNT and ESPN
        // and the second only ESPN.
        String events = "{\"events\":[" + event("1", "Boston Celtics", "Chicago Bulls", "TNT\",\"ESPN")
                + "," + event("2", "Miami Heat", "Denver Nuggets", "ESPN") + "]}";
        StubServers.handle("site.api.espn.com", exchange -> StubServers.send(exchange, 200, "application/json", events.getBytes(UTF_8)));
        // With ESPN hidden, the first game still offers channel 29 and the second offers none but
        // is still listed.
        hidden.add(1);  // ESPN
        CatalogRepository catalog = new CatalogRepository(context);
        GameDiscoveryProvider games = new GameDiscoveryProvider(new SportsRepository(context, catalog), catalog, access);
        List<DiscoverySection> found = new ArrayList<>();
        games.search(new DiscoveryRequest("", "", "default", "nba", "2024-03-01", null,
                Collections.singleton("curry"), 1), null, () -> false, found::add);
        assertEquals(SectionStatus.READY, found.get(0).status);
        assertEquals(Arrays.asList("Boston Celtics at Chicago Bulls", "Miami Heat at Denver Nuggets"), titles(found.get(0)));
        assertEquals(Collections.singletonList(DiscoveryTarget.channel(29).stableId),
                targets(found.get(0).results.get(0)));
        assertEquals(Collections.emptyList(), targets(found.get(0).results.get(1)));

        // With no schedule to be had the section is an error.
        StubServers.handle("site.api.espn.com", exchange -> StubServers.send(exchange, 503, "text/plain", new byte[0]));
        // Asks for a different date while the stub now answers 503.
        games.search(new DiscoveryRequest("", "", "default", "nba", "2024-03-02", null,
                Collections.singleton("curry"), 1), null, () -> false, found::add);
        // With no schedule the section is ERROR rather than EMPTY.
        assertEquals(SectionStatus.ERROR, found.get(1).status);
    }

    private static DiscoveryRequest request(String query) {
        // Only the query text varies; the other arguments stay fixed for the default profile.
        return new DiscoveryRequest(query, "", "default", "all", "", null, Collections.singleton("curry"), 1);
    }

    private DiscoverySection await(long ticket, DiscoveryKind kind) throws InterruptedException {
        // 1000 polls at 20 ms each give a section about 20 s to arrive.
        for (int i = 0; i < 1000; i++) {
            DiscoverySection section = shown.get(kind + ":" + ticket);
            // A LOADING section may be reported first, so polling goes on until a final status
            // replaces it.
            if (section != null && section.status != SectionStatus.LOADING) return section;
            Thread.sleep(20);
        }
        throw new AssertionError(kind + " section never arrived");
    }

    private static List<String> titles(DiscoverySection section) {
        List<String> titles = new ArrayList<>();
        for (DiscoveryResult result : section.results) titles.add(result.title);
        return titles;
    }

    private static List<String> targets(DiscoveryResult result) {
        List<String> ids = new ArrayList<>();
        for (DiscoveryTarget target : result.availability) ids.add(target.stableId);
        return ids;
    }

    /** An hour-long program in hour slot of the guide, the first one on now. */
    private String program(int slot, String title, String description) {
        // Slot 0 runs from now minus 30 minutes to now plus 30, so it is on now; slot 1 starts 30
        // minutes from now, and so on hourly.
        long start = now - HOUR / 2 + slot * HOUR;
        return "{\"start\":" + start + ",\"end\":" + (start + HOUR) + ",\"title\":\"" + title
                + "\",\"description\":\"" + description + "\"}";
    }

    private static String event(String id, String away, String home, String networks) {
        // The start hour is "1" followed by the id, so event "1" is at 11:00Z and event "2" at
        // 12:00Z. Home is listed before away, while the title the provider builds is away at home.
        return "{\"id\":\"" + id + "\",\"date\":\"2024-03-01T1" + id + ":00Z\",\"competitions\":[{\"competitors\":["
                + "{\"homeAway\":\"home\",\"team\":{\"displayName\":\"" + home + "\"}},"
                + "{\"homeAway\":\"away\",\"team\":{\"displayName\":\"" + away + "\"}}],"
                + "\"broadcasts\":[{\"names\":[\"" + networks + "\"]}],\"status\":{\"type\":{\"state\":\"pre\"}}}]}";
    }

    private void write(String name, String body) throws Exception {
        // Writes below the app's files directory, where a repository finds data saved by an
        // earlier run.
        File file = new File(context.getFilesDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(UTF_8));
    }
}
