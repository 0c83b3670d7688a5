"""The stand-in servers' shared catalog (a test fixture, not real data).

Spotify's side (artists, albums, tracks, one playlist) is what the open.spotify.com stand-in
answers; YouTube's side (videos, one playlist) is what the www/music.youtube.com stand-ins
answer, and every video's media is made by media.py when the launcher starts. Durations are a
few seconds so the made media stays small; Spotify's are slightly off, as real ones are.
"""

ARTISTS = {
    "cpNoraValeArtist000001": "Nora Vale",
    "cpLanternHoursArt00002": "The Lantern Hours",
    "cpKitoMarshArtist00003": "Kito Marsh",
}

ALBUMS = {
    "cpHarborLightsAlbum001": {"name": "Harbor Lights", "artist": "cpNoraValeArtist000001"},
    "cpStaticBloomAlbum0002": {"name": "Static Bloom", "artist": "cpLanternHoursArt00002"},
    "cpCopperSunAlbum000003": {"name": "Copper Sun", "artist": "cpKitoMarshArtist00003"},
}

# Spotify track id -> name, artist ids, album id, duration in ms.
TRACKS = {
    "cpTrkGlassHarbor000001": ("Glass Harbor", ["cpNoraValeArtist000001"], "cpHarborLightsAlbum001", 6180),
    "cpTrkPaperLanterns0002": ("Paper Lanterns", ["cpNoraValeArtist000001"], "cpHarborLightsAlbum001", 7240),
    "cpTrkLowTideRadio00003": ("Low Tide Radio", ["cpNoraValeArtist000001", "cpKitoMarshArtist00003"],
                               "cpHarborLightsAlbum001", 5110),
    "cpTrkNorthbound0000004": ("Northbound", ["cpLanternHoursArt00002"], "cpStaticBloomAlbum0002", 6090),
    "cpTrkStaticBloom000005": ("Static Bloom", ["cpLanternHoursArt00002"], "cpStaticBloomAlbum0002", 8150),
    "cpTrkQuietEngines00006": ("Quiet Engines", ["cpLanternHoursArt00002"], "cpStaticBloomAlbum0002", 5200),
    "cpTrkCopperSun00000007": ("Copper Sun", ["cpKitoMarshArtist00003"], "cpCopperSunAlbum000003", 7020),
    "cpTrkSlowOrbit00000008": ("Slow Orbit", ["cpKitoMarshArtist00003"], "cpCopperSunAlbum000003", 6310),
}

PLAYLISTS = {
    "cpStubMixPlaylist00001": {"name": "Stub Mix", "tracks": [
        "cpTrkNorthbound0000004", "cpTrkGlassHarbor000001", "cpTrkCopperSun00000007"]},
}

# YouTube video id -> title, channel, seconds, kind. "song" uploads are what YouTube Music's song
# search finds; "official" ones also get a 720p stream; "restricted" ones need a sign-in.
VIDEOS = {
    "SlwOrbtUnct": ("Slow Orbit (Uncut)", "Kito Marsh", 6, "restricted"),
    "GlsHrbrAud1": ("Glass Harbor", "Nora Vale - Topic", 6, "song"),
    "GlsHrbrMV01": ("Glass Harbor (Official Music Video)", "Nora Vale", 9, "official"),
    "GlsHrbrLive": ("Glass Harbor (Live at the Pier)", "Nora Vale", 10, "video"),
    "GlsHrbrCvr1": ("Glass Harbor - Nora Vale (Acoustic Cover)", "Sam Ito", 6, "video"),
    "PprLntrnAud": ("Paper Lanterns", "Nora Vale - Topic", 7, "song"),
    "LowTdRdAud1": ("Low Tide Radio", "Nora Vale - Topic", 5, "song"),
    "NrthbndAud1": ("Northbound", "The Lantern Hours - Topic", 6, "song"),
    "NrthbndMV01": ("The Lantern Hours - Northbound (Official Video)", "The Lantern Hours", 9, "official"),
    "StcBlmAud01": ("Static Bloom", "The Lantern Hours - Topic", 8, "song"),
    "StcBlmLyr01": ("The Lantern Hours - Static Bloom (Lyrics)", "Lyric Harbor", 8, "video"),
    "QtEngnsAud1": ("Quiet Engines", "The Lantern Hours - Topic", 5, "song"),
    "CprSunAud01": ("Copper Sun", "Kito Marsh - Topic", 7, "song"),
    "SlwOrbtAud1": ("Slow Orbit", "Kito Marsh - Topic", 6, "song"),
}

# Album names for YouTube Music's song rows.
SONG_ALBUMS = {"GlsHrbrAud1": "Harbor Lights", "PprLntrnAud": "Harbor Lights", "LowTdRdAud1": "Harbor Lights",
               "NrthbndAud1": "Static Bloom", "StcBlmAud01": "Static Bloom", "QtEngnsAud1": "Static Bloom",
               "CprSunAud01": "Copper Sun", "SlwOrbtAud1": "Copper Sun"}

# YouTube playlists; an id missing from VIDEOS is a deleted video.
YT_PLAYLISTS = {
    "PLcpStubRoadTrip000000000000000001": {"title": "Stub Road Trip", "videos": [
        "GlsHrbrAud1", "NrthbndMV01", "RmvdVideo01", "CprSunAud01"]},
}

for _key in list(ARTISTS) + list(ALBUMS) + list(TRACKS) + list(PLAYLISTS):
    assert len(_key) == 22 and _key.isalnum(), _key
for _key in VIDEOS:
    assert len(_key) == 11, _key
