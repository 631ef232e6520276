/*
 * Checks that JSONParsingChannel.ParseChannels keeps only complete channels with their streams and
 * fields, and how Utils.getClearedUrl shortens site addresses; Robolectric runs it so org.json has
 * the Android implementation.
 */
package ua.calteto.mgherman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelParsingTest {

    /**
     * Bitrate comes as a number or a string, and the fourth stream has none; the test below
     * expects only three streams, so that one is dropped.
     */
    private static final String STREAMS = "[{stream_url:'http://s/a', s_type:'icecast', s_format:'MP3', bitrate:128, encoding:'utf-8'},"
            + "{stream_url:'http://s/b', s_type:'shoutcast1', s_format:'AAC', bitrate:'64', encoding:'cp1251'},"
            + "{stream_url:'http://s/c', s_type:'other', s_format:'OGG', bitrate:96, encoding:'utf-8'},"
            + "{stream_url:'http://s/d', s_type:'icecast', s_format:'MP3', encoding:'utf-8'}]";

    @Test
    public void keepsChannelsWithStreamsAndTheirFields() throws Exception {
        // Of four channels only "Full" and "Bare" remain: one with an empty stream list and one
        // with no title are dropped, as the size check asserts.
        ArrayList<ChannelData> channels = JSONParsingChannel.ParseChannels(new JSONArray("["
                + "{title:'Full', logo_url:'', description:'d', url:'http://www.site.org/', history_url:'h', api_url:'a', channels:" + STREAMS + "},"
                + "{title:'No streams', logo_url:'', description:'d', channels:[]},"
                + "{logo_url:'', description:'No title', channels:" + STREAMS + "},"
                + "{title:'Bare', logo_url:'', description:'d', channels:" + STREAMS + "}]"));

        assertEquals(2, channels.size());
        ChannelData full = channels.get(0);
        assertEquals("Full", full.getName());
        assertEquals("http://www.site.org/", full.getmSiteUrl());
        assertEquals("h", full.getmHistoryApiUrl());
        assertEquals("a", full.getmLikeApiUrl());
        // An empty logo_url gives no logo.
        assertNull(full.getLogo());

        ArrayList<HashMap<String, String>> streams = full.getStreams();
        assertEquals(3, streams.size());
        assertEquals("MP3 128 kbps", streams.get(0).get("name"));
        // The listener address depends on s_type: icecast adds "/status.xsl", shoutcast1 adds
        // "/7.html", and any other type gets no "listener" key.
        assertEquals("http://s/a/status.xsl", streams.get(0).get("listener"));
        assertEquals("AAC 64 kbps", streams.get(1).get("name"));
        assertEquals("cp1251", streams.get(1).get("encoding"));
        assertEquals("http://s/b/7.html", streams.get(1).get("listener"));
        assertFalse(streams.get(2).containsKey("listener"));

        ChannelData bare = channels.get(1);
        assertEquals("Bare", bare.getName());
        // Absent url, history_url and api_url fields become null, not empty strings.
        assertNull(bare.getmSiteUrl());
        assertNull(bare.getmHistoryApiUrl());
        assertNull(bare.getmLikeApiUrl());
    }

    @Test
    public void clearsTheSchemeAndWwwOfSiteAddresses() {
        assertEquals("site.org", Utils.getClearedUrl("http://www.site.org/"));
        assertEquals("site.org/a", Utils.getClearedUrl("http://site.org/a"));
        assertEquals("site.org", Utils.getClearedUrl("https://www.site.org"));
        assertEquals("site.org/", Utils.getClearedUrl("https://site.org//"));
        assertNull(Utils.getClearedUrl("site.org"));
    }
}
