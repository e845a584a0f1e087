/*
 * Copies a song's JSON details into a SongInfo. When an "album_song" object with an "items" object
 * is present, it also collects the album's song ids and the extended fields from line8 onward.
 * Those extended fields are read from the top-level object, not from album_song, but are set only
 * inside that nested branch. Empty or malformed input is logged and returns the object without
 * setLoadComplete(true).
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.SongInfo;
import com.norvazo.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class SongInfoParser implements Parser<SongInfo> {

    @Override
    public SongInfo parse(String input) {
        SongInfo songInfo = new SongInfo();

        if (!TextUtils.isEmpty(input)) {
            try {
                JSONObject json = new JSONObject(input);
                songInfo.setJsonData(input);
                songInfo.setSongId(json.optString("song_id", ""));
                // optString without a fallback still yields "" for a missing key, matching the
                // explicit defaults elsewhere.
                songInfo.setArtistId(json.optString("artist_id"));
                songInfo.setAlbumId(json.optString("album_id"));
                songInfo.setCoverArt(json.optString("cover_art"));
                songInfo.setLine1(json.optString("line1"));
                songInfo.setLine2(json.optString("line2"));
                songInfo.setLine3(json.optString("line3"));
                songInfo.setLine4(json.optString("line4"));
                songInfo.setLine5(json.optString("line5"));
                songInfo.setLine6(json.optString("line6"));
                songInfo.setLine7(json.optString("line7"));

                JSONObject albumSongJSONObject = json.optJSONObject("album_song");
                if (albumSongJSONObject != null) {
                    JSONObject songsJSONObject = albumSongJSONObject.optJSONObject("items");
                    if (songsJSONObject != null) {
                        // Song ids are keyed "1", "2", ... and read until the first missing
                        // number: keys "1", "2", "4" add two ids and never reach "4".
                        Integer songNumber = 1;
                        while(songsJSONObject.has(songNumber.toString())) {
                            String songId = songsJSONObject.optString(songNumber.toString());
                            songInfo.addSong(songId);

                            songNumber++;
                        }
                        // Skipped entirely when album_song or its items object is absent, so these
                        // setters are not called and the fields keep whatever SongInfo starts
                        // with.
                        songInfo.setLine8(json.optString("line8"));
                        songInfo.setAlbumReview(json.optString("album_review", ""));
                        songInfo.setLyricsUrl(json.optString("lyrics_url", ""));
                        songInfo.setAudioUrl(json.optString("audio_url", ""));
                        songInfo.setVideoUrl(json.optString("video_url", ""));
                        songInfo.setMerchantName(json.optString("merchant_name", ""));
                        songInfo.setMerchantSourceId(json.optString("merchant_source_id", ""));
                        songInfo.setMercSongUrl(json.optString("merc_song_url", ""));
                        songInfo.setMercAlbumUrl(json.optString("merc_album_url", ""));
                        songInfo.setMercArtistUrl(json.optString("merc_artist_url", ""));
                        songInfo.setMercVideoUrl(json.optString("merc_video_url", ""));
                        songInfo.setTimeTaken(json.optString("time_taken", ""));
                        songInfo.setUrl(json.optString("internal_url", ""));
                    }
                }

                // Only malformed text stops this point being reached; album_song and every field
                // are optional, so any JSON object completes.
                songInfo.setLoadComplete(true);
            }
            catch (JSONException e) {
                LogFactory.get().e(SongInfoParser.class, "Parsing error", e);
            }
        }

        System.gc();
        return songInfo;
    }
}
