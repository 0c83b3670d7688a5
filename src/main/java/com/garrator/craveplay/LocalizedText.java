/*
 * Builds a single read-only table from exact English interface strings to Android string resource
 * ids. The table is filled once, in the static initializer, when the class is first used. Lookup
 * is by whole-string equality, so every spelling a screen may show needs its own key. Variants in
 * casing, spacing, punctuation and wording are therefore listed separately and often share one id.
 * Keys holding tokens such as {title}, {count}, {size} or {percent} keep the braces, so only the
 * unfilled template text can match them.
 */
package com.garrator.craveplay;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Package-private and final, with only static state; it has no instances and exposes nothing but
 * IDS.
 */
final class LocalizedText {
    /**
     * The key is the exact visible text and the value is an R.string id. Map.get returns null, not
     * 0, for text with no entry, so unboxing the result without a null check throws.
     */
    static final Map<String, Integer> IDS;

    static {
        // LinkedHashMap keeps entries in the order of the put calls below, so iterating IDS walks
        // this listing from top to bottom. Putting a key a second time would replace its id but
        // keep its first position.
        Map<String, Integer> values = new LinkedHashMap<String, Integer>();
        values.put("Home", R.string.l10n_home);
        values.put("Search", R.string.l10n_search);
        // Four library spellings, differing in the leading word and the case of the first letter
        // of library, all resolve to l10n_library. Any other form, such as 'your Library', would
        // miss.
        values.put("My Library", R.string.l10n_library);
        values.put("Your Library", R.string.l10n_library);
        values.put("Your library", R.string.l10n_library);
        values.put("Library", R.string.l10n_library);
        values.put("Create", R.string.l10n_create);
        values.put("Songs", R.string.l10n_songs);
        values.put("Artists", R.string.l10n_artists);
        values.put("Albums", R.string.l10n_albums);
        values.put("Playlists", R.string.l10n_playlists);
        values.put("Downloads", R.string.l10n_downloads);
        values.put("Song", R.string.l10n_song);
        values.put("Artist", R.string.l10n_artist);
        values.put("Album", R.string.l10n_album);
        values.put("Playlist", R.string.l10n_playlist);
        values.put("Play", R.string.l10n_play);
        // The key has two spaces after the triangle character, so a single space or a different
        // play glyph will not match. The plain 'Play' above covers text without the symbol.
        values.put("▶  Play", R.string.l10n_play);
        values.put("Pause", R.string.l10n_pause);
        values.put("Back", R.string.l10n_back);
        // Begins with a single left-pointing angle quotation mark and one space, not a less-than
        // sign.
        values.put("‹ Back", R.string.l10n_back);
        values.put("Cancel", R.string.l10n_cancel);
        values.put("Save", R.string.l10n_save);
        values.put("Done", R.string.l10n_done);
        values.put("Close", R.string.l10n_close);
        values.put("Retry", R.string.l10n_retry);
        // Two wordings of the same action share l10n_retry. If either button label changes, this
        // key must be updated to match or the lookup will miss.
        values.put("Try again", R.string.l10n_retry);
        values.put("Refresh", R.string.l10n_refresh);
        values.put("Delete", R.string.l10n_delete);
        values.put("Remove", R.string.l10n_remove);
        values.put("Rename", R.string.l10n_rename);
        values.put("Settings", R.string.l10n_settings);
        values.put("Open settings", R.string.l10n_open_settings);
        values.put("Not now", R.string.l10n_not_now);
        values.put("Allow notifications", R.string.l10n_allow_notifications);
        values.put("Audio output", R.string.l10n_audio_output);
        values.put("Now Playing", R.string.l10n_now_playing);
        // The all-caps form is a separate key because String keys compare case-sensitively. 'Now
        // playing' with a lower-case p would match neither entry.
        values.put("NOW PLAYING", R.string.l10n_now_playing);
        values.put("Open Now Playing", R.string.l10n_open_now_playing);
        values.put("Close Now Playing", R.string.l10n_close_now_playing);
        values.put("Add to playlist", R.string.l10n_add_playlist);
        values.put("Add to playlists", R.string.l10n_add_playlist);
        values.put("New playlist", R.string.l10n_new_playlist);
        // There is a single space after the plus here but two spaces in '+  New download' further
        // down. Each key must copy the exact spacing of its source text.
        values.put("+ Create playlist", R.string.l10n_new_playlist);
        values.put("Create a Playlist", R.string.l10n_new_playlist);
        values.put("Find playlist", R.string.l10n_find_playlist);
        values.put("Give your playlist a name", R.string.l10n_name_playlist);
        values.put("Playlist name", R.string.l10n_playlist_name);
        values.put("My playlist", R.string.l10n_playlist_name);
        values.put("Rename playlist", R.string.l10n_rename_playlist);
        values.put("Delete playlist", R.string.l10n_delete_playlist);
        values.put("Remove from playlist", R.string.l10n_remove_playlist);
        values.put("Add songs", R.string.l10n_add_songs);
        values.put("Find more songs", R.string.l10n_find_songs);
        values.put("Filter songs", R.string.l10n_filter_songs);
        // 'Filter suggestions' reuses the songs filter id rather than having a resource of its
        // own.
        values.put("Filter suggestions", R.string.l10n_filter_songs);
        values.put("Recommended", R.string.l10n_recommended);
        values.put("Based on your recent listening", R.string.l10n_recent_listening);
        values.put("Songs from your library", R.string.l10n_library_songs);
        values.put("Move up", R.string.l10n_move_up);
        values.put("Move down", R.string.l10n_move_down);
        values.put("Delete from library", R.string.l10n_delete_library);
        values.put("Download", R.string.l10n_download);
        values.put("Preparing download", R.string.l10n_preparing_download);
        values.put("Downloaded", R.string.l10n_downloaded);
        // This key ends with the single ellipsis character U+2026, not three dots. Together with
        // the bare and 'audio' forms, three texts map to l10n_downloading.
        values.put("Downloading…", R.string.l10n_downloading);
        values.put("Downloading", R.string.l10n_downloading);
        values.put("Downloading audio", R.string.l10n_downloading);
        // Three queue texts, this one through 'Queued in Downloads', collapse onto l10n_queued.
        values.put("Queued", R.string.l10n_queued);
        values.put("Waiting to download", R.string.l10n_queued);
        values.put("Queued in Downloads", R.string.l10n_queued);
        values.put("Finding audio", R.string.l10n_finding_audio);
        // The middle dot with a space on each side is part of the key. This status and 'Finding
        // audio' both give l10n_finding_audio.
        values.put("Queued · finding audio", R.string.l10n_finding_audio);
        values.put("Not downloaded", R.string.l10n_not_downloaded);
        values.put("Loading audio…", R.string.l10n_loading_audio);
        // 'Loading songs…' maps to the audio loading id, not a songs-specific one, so both loading
        // texts yield the same resource.
        values.put("Loading songs…", R.string.l10n_loading_audio);
        values.put("Playback position", R.string.l10n_playback_position);
        values.put("Previous song", R.string.l10n_previous_song);
        values.put("Next song", R.string.l10n_next_song);
        values.put("Enable shuffle", R.string.l10n_shuffle_on);
        values.put("Disable shuffle", R.string.l10n_shuffle_off);
        values.put("Enable repeat", R.string.l10n_repeat_on);
        // For the repeat control, the key names the current state and then the next action, and
        // the id follows the action. 'Repeat off; enable repeat all' gives l10n_repeat_on, 'Repeat
        // all; enable repeat one' gives l10n_repeat_one, and 'Repeat one; disable repeat' gives
        // l10n_repeat_off.
        values.put("Repeat off; enable repeat all", R.string.l10n_repeat_on);
        values.put("Repeat all; enable repeat one", R.string.l10n_repeat_one);
        values.put("Repeat one; disable repeat", R.string.l10n_repeat_off);
        // These headings are stored only in upper case, so a title-case 'Playing from album' has
        // no entry and returns null.
        values.put("PLAYING FROM ALBUM", R.string.l10n_playing_album);
        values.put("PLAYING FROM ARTIST", R.string.l10n_playing_artist);
        values.put("PLAYING FROM PLAYLIST", R.string.l10n_playing_playlist);
        values.put("PLAYING FROM YOUR LIBRARY", R.string.l10n_playing_library);
        values.put("Song options", R.string.l10n_song_options);
        values.put("Album artwork", R.string.l10n_album_artwork);
        values.put("Current device", R.string.l10n_current_device);
        values.put("Select a device", R.string.l10n_select_device);
        values.put("This phone", R.string.l10n_this_phone);
        // 'Playing audio' and 'Audio playback' share one id.
        values.put("Playing audio", R.string.l10n_playing_audio);
        values.put("Audio playback", R.string.l10n_playing_audio);
        values.put("Bluetooth & other devices", R.string.l10n_bluetooth_devices);
        values.put("Connect a speaker or headphones", R.string.l10n_speaker_headphones);
        values.put("Save offline", R.string.l10n_save_offline);
        // Three wordings of a saved state resolve to l10n_ready_offline. 'Saved on this phone'
        // further down uses a different id, l10n_saved_phone, despite its similar wording.
        values.put("Ready offline", R.string.l10n_ready_offline);
        values.put("Saved offline", R.string.l10n_ready_offline);
        values.put("Saved on this device", R.string.l10n_ready_offline);
        values.put("Needs attention", R.string.l10n_needs_attention);
        values.put("Manage downloads", R.string.l10n_manage_downloads);
        values.put("Open Spotify", R.string.l10n_open_spotify);
        values.put("Try connecting again", R.string.l10n_try_connect);
        values.put("Your offline library", R.string.l10n_offline_library);
        values.put("You're offline", R.string.l10n_offline);
        values.put("Saved on this phone", R.string.l10n_saved_phone);
        values.put("No downloads yet", R.string.l10n_no_downloads);
        values.put("Audio", R.string.l10n_audio);
        // Audio and video labels each appear in title case and in all caps, giving two keys per
        // id.
        values.put("AUDIO", R.string.l10n_audio);
        values.put("Video", R.string.l10n_video);
        values.put("VIDEO", R.string.l10n_video);
        values.put("New download", R.string.l10n_new_download);
        // Two spaces follow the plus sign. 'New download' without the prefix is its own key, just
        // above, with the same id.
        values.put("+  New download", R.string.l10n_new_download);
        // The key is all caps and has two spaces on each side of the middle dot, so it matches
        // only that exact heading.
        values.put("AUDIO  ·  YOUTUBE PLAYLISTS", R.string.l10n_audio_playlists);
        values.put("Your favorites. Anywhere.", R.string.l10n_favorites_anywhere);
        values.put("Ready for your next trip", R.string.l10n_ready_trip);
        // The Java escape puts a real line break inside the key. The source text must break right
        // after the first period, with no space on either side of the break, for the lookup to
        // hit.
        values.put("Save a song or playlist.\nIt'll be here when you're offline.", R.string.l10n_save_music_offline);
        values.put("Take something good with you.", R.string.l10n_take_music);
        // Two paste prompts of different scope map to one id, so both yield the same resource.
        values.put("Paste a YouTube video, song or playlist link.", R.string.l10n_paste_youtube);
        values.put("Paste a YouTube video link", R.string.l10n_paste_youtube);
        values.put("Paste a link", R.string.l10n_paste_link);
        values.put("Save audio only", R.string.l10n_save_audio);
        values.put("Audio only", R.string.l10n_save_audio);
        values.put("Reading playlist…", R.string.l10n_reading_playlist);
        // '720p' is part of the literal key, so changing the quality shown in the source text
        // requires a new entry.
        values.put("Video up to 720p", R.string.l10n_video_720);
        values.put("YouTube video", R.string.l10n_youtube_video);
        values.put("Recommended video", R.string.l10n_youtube_video);
        values.put("Download queued", R.string.l10n_download_queued);
        values.put("Audio download queued", R.string.l10n_download_queued);
        values.put("Audio added to My Library", R.string.l10n_added_library);
        values.put("Added to playlist", R.string.l10n_added_playlist);
        values.put("Offline downloads", R.string.l10n_offline_downloads);
        values.put("Smart Downloads", R.string.l10n_smart_downloads);
        values.put("Preparing offline download…", R.string.l10n_preparing_offline);
        values.put("Download cancelled", R.string.l10n_download_cancelled);
        values.put("Waiting for Wi-Fi", R.string.l10n_waiting_wifi);
        values.put("Build a playlist with songs you love", R.string.l10n_build_playlist);
        values.put("Your playlists will appear here", R.string.l10n_playlists_here);
        values.put("Albums and playlists you download will appear here.", R.string.l10n_collections_here);
        values.put("This playlist is empty. Tap Add songs to get started.", R.string.l10n_playlist_empty);
        // Long sentences must match character for character, including the final period. Changing
        // any word of the on-screen copy requires the same change here.
        values.put("Your downloads will appear here. Tap Download beside a song to save its audio.", R.string.l10n_downloads_here);
        values.put("Your music will appear here. Find a song, album, or playlist to get started.", R.string.l10n_music_here);
        values.put("Find more songs, then tap + beside any song to add it to your playlist.", R.string.l10n_find_add_songs);
        values.put("Delete this playlist? Songs and downloads will stay in your library.", R.string.l10n_delete_playlist_confirm);
        values.put("Your saved music is ready. You can also browse Spotify again.", R.string.l10n_saved_music_ready);
        values.put("No connection? Your downloaded music is still ready to play.", R.string.l10n_offline_music_ready);
        values.put("When you're connected, tap Download on a song to save it here for your next trip.", R.string.l10n_save_for_trip);
        values.put("Audio · Available offline", R.string.l10n_audio_offline);
        values.put("Video · Available offline", R.string.l10n_video_offline);
        values.put("Downloaded — open Downloads", R.string.l10n_download_open);
        values.put("Download audio", R.string.l10n_download_audio);
        values.put("Download album or playlist", R.string.l10n_download_collection);
        values.put("Download all", R.string.l10n_download_all);
        // The longer disclaimer begins with the shorter one below, but keys match only whole
        // strings. Each therefore has its own id, and neither is found by prefix.
        values.put("Uses your current connection. Up to 500 MB per item; first 50 items of public playlists.", R.string.l10n_download_limit);
        values.put("Uses your current connection.", R.string.l10n_current_connection);
        values.put("Enable Spotify Premium notifications in Android settings for playback controls and background activity.", R.string.l10n_notification_help);
        values.put("Spotify Premium is ready to play", R.string.l10n_notification_ready);
        values.put("Connection recovery", R.string.l10n_connection_recovery);
        // These keys contain an app name with a domain-like suffix, so that name must stay
        // byte-identical between the source text and this table.
        values.put("SpotifyPremium.sh connection paused", R.string.l10n_connection_paused);
        values.put("Tap to reopen the app and restore its background connection", R.string.l10n_connection_reopen);
        values.put("Shows when SpotifyPremium.sh needs to be reopened to restore its background connection", R.string.l10n_connection_description);
        values.put("Couldn't load this page", R.string.l10n_page_error);
        values.put("Try again, or listen to music in My Library.", R.string.l10n_page_retry);
        values.put("Go back", R.string.l10n_go_back);
        values.put("Please try again.", R.string.l10n_try_again);
        // Eleven song-failure messages, from here to 'Song metadata missing', all resolve to
        // l10n_song_error. Every listed cause therefore yields the same resource.
        values.put("Could not load this song. Please try again.", R.string.l10n_song_error);
        values.put("Could not load this song. Tap Play to retry.", R.string.l10n_song_error);
        // The variants differ in casing, so 'Tap play' and 'Tap Play' are both listed.
        values.put("Could not match this song. Tap play to retry.", R.string.l10n_song_error);
        values.put("Could not play this song. Tap play to retry.", R.string.l10n_song_error);
        values.put("Could not play this song. Tap Play to retry.", R.string.l10n_song_error);
        // This key spells Couldn’t with the curly right single quotation mark, while 'Couldn't
        // load this page' above uses a straight apostrophe. The two characters differ and do not
        // match each other.
        values.put("Couldn’t play this audio. Tap to retry.", R.string.l10n_song_error);
        // The em dash, with a space on each side, is part of the key.
        values.put("Playback failed — tap Play to retry", R.string.l10n_song_error);
        values.put("Could not load song. Tap Play to retry.", R.string.l10n_song_error);
        values.put("This song is unavailable", R.string.l10n_song_error);
        values.put("Song metadata unavailable", R.string.l10n_song_error);
        values.put("Song metadata missing", R.string.l10n_song_error);
        // Six item and collection failures, including 'Catalog unavailable', share
        // l10n_item_error.
        values.put("Could not load this item. Please try again.", R.string.l10n_item_error);
        values.put("Could not identify this item. Please retry.", R.string.l10n_item_error);
        values.put("Could not load this collection. Please retry.", R.string.l10n_item_error);
        values.put("Could not load songs. Please retry.", R.string.l10n_item_error);
        values.put("Could not load this category", R.string.l10n_item_error);
        values.put("Catalog unavailable", R.string.l10n_item_error);
        // Four timeout and connection messages share l10n_connection_error.
        values.put("Connection failed. Please try again.", R.string.l10n_connection_error);
        values.put("YouTube took too long to respond on this connection. Please retry.", R.string.l10n_connection_error);
        values.put("The connection failed after retrying alternate connections. Tap Play to retry.", R.string.l10n_connection_error);
        values.put("This song took too long to load. Tap Play to retry.", R.string.l10n_connection_error);
        values.put("Player is starting. Try again.", R.string.l10n_player_starting);
        values.put("Couldn’t start the on-device audio engine. Please retry.", R.string.l10n_player_starting);
        // Five progress texts, including a bullet-separated status label, map to
        // l10n_loading_direct.
        values.put("Connecting to audio…", R.string.l10n_loading_direct);
        values.put("Resolving audio on your device…", R.string.l10n_loading_direct);
        values.put("Retrying from your device…", R.string.l10n_loading_direct);
        values.put("Connecting directly to YouTube…", R.string.l10n_loading_direct);
        values.put("Direct • on-device yt-dlp", R.string.l10n_loading_direct);
        values.put("Saved file unavailable. Download it again.", R.string.l10n_saved_missing);
        values.put("Saved file missing", R.string.l10n_saved_missing);
        // Five download failures, from starting through finalizing, share l10n_download_error.
        values.put("Could not start the download. Please try again.", R.string.l10n_download_error);
        values.put("Could not queue audio download", R.string.l10n_download_error);
        values.put("Download could not start", R.string.l10n_download_error);
        values.put("Download interrupted. Tap Retry.", R.string.l10n_download_error);
        values.put("Could not finalize download", R.string.l10n_download_error);
        // Six playlist failures, including the unknown-action and invalid-collection texts,
        // collapse to l10n_playlist_error.
        values.put("Could not update playlists", R.string.l10n_playlist_error);
        values.put("Could not open playlists", R.string.l10n_playlist_error);
        values.put("Could not create playlist", R.string.l10n_playlist_error);
        values.put("Playlist not found", R.string.l10n_playlist_error);
        values.put("Invalid collection", R.string.l10n_playlist_error);
        values.put("Unknown playlist action", R.string.l10n_playlist_error);
        // The range uses an en dash between 1 and 100, so a hyphen in the source text would miss
        // this key.
        values.put("Use a playlist name of 1–100 characters", R.string.l10n_playlist_name_error);
        values.put("Could not connect. Try Bluetooth & other devices.", R.string.l10n_bluetooth_error);
        values.put("Could not open Bluetooth settings", R.string.l10n_bluetooth_error);
        values.put("Could not save background settings. Please try again.", R.string.l10n_settings_error);
        // Three link-validation messages of differing scope share l10n_link_error.
        values.put("Paste a valid YouTube video or playlist link", R.string.l10n_link_error);
        values.put("Enter a valid YouTube video link", R.string.l10n_link_error);
        values.put("Invalid video link", R.string.l10n_link_error);
        values.put("No available videos in this playlist", R.string.l10n_no_playlist_videos);
        // The per-item limit and the overall quota message share l10n_storage_limit. '500 MB' is
        // literal in this key, as it is in the connection disclaimer.
        values.put("This item exceeds the 500 MB per-download limit.", R.string.l10n_storage_limit);
        values.put("Smart Downloads storage limit reached.", R.string.l10n_storage_limit);
        values.put("Free up storage and retry this download.", R.string.l10n_storage_free);
        values.put("Enable picture-in-picture for SpotPremium in Android settings", R.string.l10n_pip_help);
        values.put("Picture-in-picture is unavailable right now", R.string.l10n_pip_error);
        values.put("No browser is available for this link", R.string.l10n_no_browser);
        values.put("Close announcement", R.string.l10n_close_announcement);
        values.put("Announcement content", R.string.l10n_announcement_content);
        values.put("Could not find more songs. Select another song to continue.", R.string.l10n_select_more_music);
        values.put("Autoplay is unavailable. Select another song to continue.", R.string.l10n_select_more_music);
        values.put("Open video", R.string.l10n_open_video);
        values.put("Downloads logo", R.string.l10n_downloads_logo);
        values.put("Rewind", R.string.l10n_rewind);
        values.put("Forward", R.string.l10n_forward);
        values.put("Play or pause", R.string.l10n_play_pause);
        values.put("Picture in picture", R.string.l10n_pip);
        values.put("Full screen", R.string.l10n_fullscreen);
        values.put("Popular artists", R.string.l10n_popular_artists);
        values.put("Popular albums and singles", R.string.l10n_popular_albums);
        values.put("Popular", R.string.l10n_popular);
        values.put("Show all", R.string.l10n_show_all);
        // 'Show all' and 'See all' keep separate ids, unlike most synonym pairs in this table.
        values.put("See all", R.string.l10n_see_all);
        values.put("Singles and EPs", R.string.l10n_singles);
        values.put("Discography", R.string.l10n_discography);
        values.put("Appears On", R.string.l10n_appears_on);
        // Both casings of this heading share l10n_appears_on.
        values.put("Appears on", R.string.l10n_appears_on);
        values.put("About", R.string.l10n_about);
        values.put("Fans also like", R.string.l10n_related_artists);
        values.put("Featuring", R.string.l10n_featuring);
        values.put("Made For You", R.string.l10n_made_for_you);
        values.put("Recent searches", R.string.l10n_recent_searches);
        values.put("Clear all", R.string.l10n_clear_all);
        values.put("Browse all", R.string.l10n_browse_all);
        values.put("All", R.string.l10n_all);
        values.put("Top result", R.string.l10n_top_result);
        // Two search placeholder texts share l10n_search_hint.
        values.put("Search songs, artists, albums and playlists", R.string.l10n_search_hint);
        values.put("What do you want to play?", R.string.l10n_search_hint);
        values.put("No results found", R.string.l10n_no_results);
        values.put("Something went wrong", R.string.l10n_something_wrong);
        // Template keys keep the {title} token verbatim. A string with a title already
        // substituted, such as 'Play Song A', will not be found, so the lookup must use the
        // unfilled template.
        values.put("Play {title}", R.string.l10n_play_title);
        values.put("Open {title}", R.string.l10n_open_title);
        values.put("Select {title}", R.string.l10n_select_title);
        values.put("Close {title}", R.string.l10n_close_title);
        values.put("Song options for {title}", R.string.l10n_song_options_title);
        values.put("Current device: {title}", R.string.l10n_current_device_title);
        values.put("Delete {title} from the library and all playlists?", R.string.l10n_delete_track_confirm);
        // The parentheses around {count} are part of the key.
        values.put("Add selected ({count})", R.string.l10n_add_selected);
        values.put("Download selected ({count})", R.string.l10n_download_selected);
        // The percent sign follows the token directly, with no space.
        values.put("Downloading {percent}%", R.string.l10n_downloading_percent);
        values.put("Downloading · {size} MB", R.string.l10n_downloading_size);
        values.put("{size} MB saved", R.string.l10n_saved_size);
        // Singular and plural forms are separate keys with separate ids, so the template text
        // picks the form. For example, '{count} song' yields l10n_song_count, while '{count}
        // songs' yields l10n_songs_count.
        values.put("{count} songs", R.string.l10n_songs_count);
        values.put("{count} song", R.string.l10n_song_count);
        values.put("Playlist · {count} songs", R.string.l10n_playlist_count);
        values.put("Playlist · {count} song", R.string.l10n_playlist_count_one);
        // Two tokens appear in one key, and both must stay unfilled for a match.
        values.put("{downloaded} downloaded · {count} songs", R.string.l10n_collection_counts);
        values.put("{downloaded} downloaded · {count} song", R.string.l10n_collection_counts_one);
        values.put("{count} songs · audio only", R.string.l10n_collection_audio);
        values.put("{count} song · audio only", R.string.l10n_collection_audio_one);
        // Uses both {count} and {total}, and the clause after the semicolon is part of the key.
        values.put("{count} available of {total}. Full collection unavailable; select songs below.", R.string.l10n_collection_partial);
        values.put("Save {count} items?", R.string.l10n_save_items);
        values.put("{count} items queued", R.string.l10n_items_queued);
        values.put("Continue", R.string.l10n_continue);
        values.put("Trending songs", R.string.l10n_trending_songs);
        values.put("Popular radio", R.string.l10n_popular_radio);
        values.put("Featured Charts", R.string.l10n_featured_charts);
        values.put("{count} monthly listeners", R.string.l10n_monthly_listeners);
        values.put("Update browser component", R.string.l10n_update_browser_component);
        values.put("Lyrics", R.string.l10n_lyrics);
        values.put("Expand lyrics", R.string.l10n_expand_lyrics);
        values.put("Close lyrics", R.string.l10n_close_lyrics);
        values.put("Synced lyrics", R.string.l10n_synced_lyrics);
        // The map is wrapped, not copied, but the local reference ends with this block, so the
        // view is fixed. Any put or remove through IDS throws UnsupportedOperationException.
        // Assigning the static final field in the initializer also makes the complete map visible
        // to every thread once the class is initialized.
        IDS = Collections.unmodifiableMap(values);
    }
}
