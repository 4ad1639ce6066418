package com.belrotra.currytv.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistGuideRepositoryTest {
    @Test
    public void refreshFromTheGuideHostMapsCurrentProgramsToPlaylistChannels() throws Exception {
        StubServers.start();
        List<Channel> channels = Arrays.asList(playlistChannel(1000001, "news.one"),
                playlistChannel(1000002, "not.in.guide"));
        PlaylistGuideRepository guide = new PlaylistGuideRepository(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "curry-metadata"));

        guide.refresh(channels, true);
        Map<Integer, List<Program>> programs = guide.cachedPrograms(channels);

        assertEquals("available", guide.status("p"));
        assertEquals(Collections.singleton(1000001), programs.keySet());
        long now = System.currentTimeMillis();
        assertTrue(programs.get(1000001).stream().anyMatch(program -> program.isCurrent(now)));
    }

    private static Channel playlistChannel(int id, String tvgId) {
        return new Channel(id, tvgId, "P \u00b7 News", "", "", "https://streams.example/" + id + ".m3u8", -1,
                Collections.emptyList(), Collections.emptyList(), false, "p", tvgId);
    }
}
