"""Stands in for LRCLIB's lyrics search (https://lrclib.net/api/search).

GET /api/search?track_name=&artist_name=&album_name= (or q=) answers a JSON array of records
(id, trackName, artistName, albumName, duration in seconds, instrumental, plainLyrics,
syncedLyrics) for the catalog songs it holds lyrics for: records holding at least half of the
query's words in their track, artist and album names, most first, at most 20. Without track_name
or q it answers 400, as the real one does.
"""
import json
import re
import urllib.parse

import catalog

HOSTS = ["lrclib.net"]

# Spotify track id -> record id, seconds (the song upload's length), synced LRC or None, plain
# text or None; no text at all marks an instrumental.
LYRICS = {
    "cpTrkGlassHarbor000001": (41001, 6, "[00:00.40] Lights along the water\n[00:01.90] Glass on every wave\n"
                               "[00:03.40] Harbor keeps the morning\n[00:04.80] Till the tide comes in", None),
    "cpTrkPaperLanterns0002": (41002, 7, None, "Paper lanterns on the river\nFolded wishes, one by one\n\n"
                               "Let them drift until the morning"),
    "cpTrkNorthbound0000004": (41004, 6, "[00:00.50] Northbound on the night line\n[00:02.20] Counting every town\n"
                               "[00:04.00] Lanterns in the window", None),
    "cpTrkQuietEngines00006": (41006, 5, None, None),
}


def record(track):
    number, seconds, synced, plain = LYRICS[track]
    name, artists, album, _ = catalog.TRACKS[track]
    if synced and not plain:
        plain = re.sub(r"^\[[^\]]*\] ?", "", synced, flags=re.M)
    return {"id": number, "name": name, "trackName": name,
            "artistName": ", ".join(catalog.ARTISTS[a] for a in artists),
            "albumName": catalog.ALBUMS[album]["name"], "duration": float(seconds),
            "instrumental": not synced and not plain, "plainLyrics": plain, "syncedLyrics": synced}


def handle(method, target, headers, body):
    parts = urllib.parse.urlsplit(target)
    query = dict(urllib.parse.parse_qsl(parts.query))
    if parts.path != "/api/search":
        return 404, {}, b""
    if not query.get("track_name") and not query.get("q"):
        return 400, {"Content-Type": "application/json"}, json.dumps(
            {"code": 400, "name": "QueryParamsError", "message": "q or track_name is required"}).encode()
    asked = re.findall(r"\w+", " ".join(query.get(k, "") for k in ("q", "track_name", "artist_name", "album_name"))
                       .lower())
    ranked = []
    for track in LYRICS:
        found = record(track)
        have = set(re.findall(r"\w+", ("%s %s %s" % (found["trackName"], found["artistName"],
                                                      found["albumName"])).lower()))
        hits = sum(word in have for word in asked)
        if hits * 2 >= len(asked):
            ranked.append((-hits, len(ranked), found))
    answer = [found for _, _, found in sorted(ranked, key=lambda item: item[:2])][:20]
    return 200, {"Content-Type": "application/json"}, json.dumps(answer).encode()
