/*
 * Each test parses a document, changes fields on the resulting model, then feeds the model's own
 * stored JSON (getJsonData, or getJson for a DownloadItem) back through a new or the same parser
 * and checks both the parsed values and the later-set ones. Malformed stored text is also checked:
 * playlists, podcasts and episode lists still give an object and JSON, while the download-item
 * parser gives null.
 */
package com.mirabex.tunekast3.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.PlaylistParser;
import com.mirabex.tunekast3.parsers.PodcastEpisodeParser;
import com.mirabex.tunekast3.parsers.PodcastParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The models that store themselves as JSON (to pass between screens and to keep the download
 * queue) read back through their parsers with what was set on them after parsing.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredJsonTest {

	/**
	 * Exactly three items fill one playlist row, so the third item of row 0 is "c".
	 */
	private static final String THREE_ITEMS = "\"items\":[{\"line1\":\"a\"},{\"line1\":\"b\"},{\"line1\":\"c\"}]";

	@Test
	public void playlistKeepsItsAddressStationAndTitle() {
		PlaylistParser parser = new PlaylistParser();
		Playlist playlist = parser.parse("{\"page_title\":\"Recent\",\"nxt_lst_url\":\"http://h/2\"," + THREE_ITEMS + "}");
		// Set after parsing, so these only survive if getJsonData writes them into the stored
		// text.
		playlist.setUrl("http://h/1");
		playlist.setStationName("Sample Rock");
		playlist.setTitle("Playlist");

		Playlist back = parser.parse(playlist.getJsonData());
		// The reparsed copy counts as loaded only if the stored JSON kept the items array.
		assertTrue(back.getLoadComplete());
		assertEquals("http://h/1", back.getUrl());
		assertEquals("Sample Rock", back.getStationName());
		assertEquals("Playlist", back.getTitle());
		assertEquals("Recent", back.getPageTitle());
		assertEquals("http://h/2", back.getNextListUrl());
		assertEquals("c", back.getPlaylistCell(0).getThirdPlaylistItem().getLine1());
	}

	@Test
	public void podcastAndEpisodesKeepWhatWasSetAfterParsing() {
		Podcast podcast = new PodcastParser().parse("{\"items\":[{\"podcast_id\":\"p1\",\"line1\":\"Show\"}]}");
		podcast.setUrl("http://h/podcasts");
		podcast.setTitle("Podcasts");
		// Never in the parsed document; the stored JSON must carry it for isVideo to come back
		// true.
		podcast.setVideo(true);
		Podcast podcastBack = new PodcastParser().parse(podcast.getJsonData());
		assertEquals("http://h/podcasts", podcastBack.getUrl());
		assertEquals("Podcasts", podcastBack.getTitle());
		assertTrue(podcastBack.isVideo());
		assertEquals("Show", podcastBack.getPodcastItem(0).getPodcastName());

		PodcastEpisodeParser parser = new PodcastEpisodeParser();
		PodcastEpisode episodes = parser.parse("{\"line1\":\"Show\",\"img_md5\":\"m0\","
				+ "\"items\":[{\"episode_id\":\"e1\",\"audio_url\":\"http://h/e1.wav\"}]}");
		episodes.setPodcastName("Renamed Show");
		// Replaces the parsed "m0", so the reparsed value shows the stored JSON follows the
		// setter.
		episodes.setImgUrlMd5("m1");
		episodes.setName("Station Name");
		PodcastEpisode back = parser.parse(episodes.getJsonData());
		assertTrue(back.getLoadComplete());
		assertEquals("Renamed Show", back.getPodcastName());
		assertEquals("m1", back.getImgUrlMd5());
		assertEquals("Station Name", back.getName());
		// Never set on this episode list, so it reads back false.
		assertFalse(back.isVideo());
		assertEquals("http://h/e1.wav", back.getEpisode(0).getAudioUrl());
	}

	@Test
	public void unparsedOrMalformedStoredJsonStillGivesJson() {
		// The parse of broken text still gives a Playlist, and its stored JSON after setUrl is
		// readable enough to give the URL back.
		Playlist playlist = new PlaylistParser().parse("{broken");
		playlist.setUrl("http://h/1");
		assertEquals("http://h/1", new PlaylistParser().parse(playlist.getJsonData()).getUrl());
		Podcast podcast = new Podcast();
		podcast.setJsonData("{broken");
		// Malformed text set directly is not kept; the stored JSON falls back to an empty object.
		assertEquals("{}", podcast.getJsonData());
		PodcastEpisode episodes = new PodcastEpisode();
		episodes.setJsonData("{broken");
		assertEquals("{}", episodes.getJsonData());
	}

	@Test
	public void downloadItemReadsBackWithItsEpisodeAndProgress() {
		Episode episode = new Episode();
		episode.setId("e7");
		episode.setEpisodeTitle("Episode 7");
		episode.setAudioUrl("http://h/e7.wav");
		DownloadItem item = new DownloadItem();
		item.setEpisode(episode);
		item.setFilePath("/files/e7.wav");
		// Five billion is above Integer.MAX_VALUE, so this checks the byte count is stored and
		// read as a long.
		item.setTotalBytes(5000000000L);
		item.setDownloadedBytes(1234);
		item.setPodcastName("Show");
		item.setStationUrl("http://h/station");

		DownloadItemParser parser = new DownloadItemParser();
		DownloadItem back = parser.parse(item.getJson().toString());
		assertEquals("e7", back.getId());
		assertEquals("Episode 7", back.getEpisode().getEpisodeTitle());
		assertEquals("http://h/e7.wav", back.getEpisode().getAudioUrl());
		assertEquals("/files/e7.wav", back.getFilePath());
		assertEquals(5000000000L, back.getTotalBytes());
		assertEquals(1234, back.getDownloadedBytes());
		// Never set, so the default of false reads back.
		assertFalse(back.isDownloadComplete());
		assertEquals("Show", back.getPodcastName());
		assertEquals("http://h/station", back.getStationUrl());
		// unset stays unset, not the text "null"
		assertNull(back.getTrackName());

		item.setDownloadComplete(true);
		// Clearing the episode must leave no episode in the stored JSON, so the reparse gives
		// null.
		item.setEpisode(null);
		back = parser.parse(item.getJsonData());
		assertTrue(back.isDownloadComplete());
		assertNull(back.getEpisode());

		// Unlike the playlist parser, this one gives null for malformed or empty text.
		assertNull(parser.parse("{not json"));
		assertNull(parser.parse(""));
	}
}
