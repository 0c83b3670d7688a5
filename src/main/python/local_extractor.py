"""On-device lookups for the app: YouTube audio and video streams, song matches for Spotify tracks,
official music videos, YouTube playlists, radio recommendations, artwork and recent destinations.

YouTube's player, search and client config are reached through the bridge (ProxyFallback), whose
youtubeHttp takes a proxy lease, "" meaning the device's own network, so one lookup runs the same
on either route. Spotify's public pages, their images and YouTube playlists are read here. Every
call answers one JSON object as text; a failure carries "error" (shown to the user), "error_kind"
and, for Java exceptions, "error_code".
"""
import base64
import gc
import json
import os
import re
import ssl
import threading
import time
import unicodedata
import urllib.error
import urllib.request

PLAYER = "https://www.youtube.com/youtubei/v1/player?prettyPrint=false"
SEARCH = {"video": "https://www.youtube.com/youtubei/v1/search?prettyPrint=false",
          "music": "https://music.youtube.com/youtubei/v1/search?prettyPrint=false"}
BROWSE = "https://www.youtube.com/youtubei/v1/browse?prettyPrint=false"
BROWSER = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
# Each client: the innertube context, its user agent, and for search its result filter.
CLIENTS = {
    "player": ({"clientName": "ANDROID_VR", "clientVersion": "1.60.19", "deviceMake": "Oculus", "deviceModel": "Quest 3",
                "androidSdkVersion": 32, "osName": "Android", "osVersion": "12L", "hl": "en", "gl": "US"},
               "com.google.android.apps.youtube.vr.oculus/1.60.19 (Linux; U; Android 12L; eureka-user Build/SQ3A.220605.009.A1) gzip",
               None),
    "video": ({"clientName": "WEB", "clientVersion": "2.20250101.00.00", "hl": "en", "gl": "US"}, BROWSER, "EgIQAQ%3D%3D"),
    "music": ({"clientName": "WEB_REMIX", "clientVersion": "1.20250101.01.00", "hl": "en", "gl": "US"}, BROWSER,
              "EgWKAQIIAWoMEA4QChADEAQQCRAF"),
}
NETWORK = "The connection to YouTube failed. Tap Play to retry."
# Failures worth another route; everything else is an answer about the song itself.
RETRYABLE = {"network_failure", "rate_limited", "upstream_timeout", "proxy_unavailable"}
VERSIONS = {"live", "cover", "karaoke", "instrumental", "remix", "acoustic", "sped", "slowed", "reverb", "nightcore", "8d"}

_tls = ssl.create_default_context()
_lock = threading.Lock()
_visitor = ["", 0.0]


class Failure(Exception):
    def __init__(self, kind, message, **extra):
        super().__init__(message)
        self.kind, self.extra = kind, extra

    def answer(self, route):
        return dict(self.extra, error=str(self), error_kind=self.kind, route=route)


def java_code(error):
    # Java exceptions read "java.io.IOException: PROXY_SESSION_EXPIRED"; the code is the last word.
    match = re.search(r"([A-Z][A-Z0-9_]{2,})\W*$", str(error))
    return match.group(1) if match else type(error).__name__


def words(text):
    text = unicodedata.normalize("NFKD", text.casefold())
    return re.findall(r"\w+", "".join(c for c in text if not unicodedata.combining(c)))


def runs(value):
    value = value or {}
    return "".join(run.get("text", "") for run in value.get("runs", [])) or value.get("simpleText", "")


def seconds(text):
    parts = text.strip().split(":")
    return sum(int(part) * 60 ** i for i, part in enumerate(reversed(parts))) if all(p.isdigit() for p in parts) else 0


def renderers(node, name):
    # Every object under `name` anywhere in a nested innertube answer, in document order.
    if isinstance(node, dict):
        for key, value in node.items():
            if key == name:
                yield value
            else:
                yield from renderers(value, name)
    elif isinstance(node, list):
        for value in node:
            yield from renderers(value, name)


def fetch(bridge, url, data=None):
    bridge.checkActive()
    headers = {"User-Agent": BROWSER, "Accept-Language": "en"}
    if data is not None:
        headers["Content-Type"] = "application/json"
    try:
        with urllib.request.urlopen(urllib.request.Request(url, data, headers), timeout=8, context=_tls) as reply:
            return reply.status, reply.read()
    except urllib.error.HTTPError as error:
        return error.code, error.read()


def embed(bridge, kind, id):
    status, body = fetch(bridge, "https://open.spotify.com/embed/%s/%s" % (kind, id))
    if status == 404:
        raise Failure("not_found", "Spotify has no page for this item.")
    if status != 200:
        raise Failure("network_failure", "Spotify answered HTTP %d. Try again shortly." % status)
    match = re.search(r'<script[^>]*id="__NEXT_DATA__"[^>]*>(.*?)</script>', body.decode("utf-8", "replace"), re.S)
    if not match:
        raise Failure("not_found", "Spotify has no page for this item.")
    return json.loads(match.group(1))["props"]["pageProps"]["state"]["data"]["entity"]


def image(entity):
    # The smallest image of at least 300 px, else the largest there is.
    found = sorted((entity.get("visualIdentity") or {}).get("image") or [], key=lambda i: i.get("maxWidth", 0))
    return next((i["url"] for i in found if i.get("maxWidth", 0) >= 300), found[-1]["url"] if found else "")


def metadata(bridge, track):
    known = {k: v for k, v in track.items() if k not in ("exclude", "_fresh_request")}
    if known.get("title") and known.get("artist"):
        return known
    try:
        found = json.loads(str(bridge.trackMetadata(track.get("id", ""))))
    except Exception as error:
        bridge.checkActive()
        code = java_code(error)
        raise Failure("not_found" if code in ("INVALID_TRACK_ID", "TRACK_METADATA_HTTP_404") else "network_failure",
                      "Couldn't read this song's details from Spotify.", error_code=code)
    return dict(known, title=found["name"], artist=", ".join(a["name"] for a in found["artists"]["items"]),
                duration=found["duration"]["totalMilliseconds"] / 1000)


def score(track, candidate, timed=True):
    """Returns (score, rejection reason or "")."""
    title = re.sub(r"[(\[](feat|ft|with)\b[^)\]]*[)\]]", "", track.get("title", ""), flags=re.I)
    wanted, got = set(words(title)), set(words(candidate["title"]))
    artist = set(words(track.get("artist", "").split(",")[0]))
    title_part = len(wanted & got) / max(1, len(wanted))
    artist_part = len(artist & set(words(candidate["channel"] + " " + candidate["title"]))) / max(1, len(artist))
    duration, length, timing = float(track.get("duration") or 0), candidate.get("duration", 0), 0.5
    tolerance = max(2.0, duration * 0.1)
    if timed and duration > 0 and length > 0:
        timing = 1 - abs(duration - length) / tolerance
    value = 0.5 * title_part + 0.3 * artist_part + 0.2 * max(0.0, timing)
    reason = ("version" if (VERSIONS & got) - set(words(track.get("title", ""))) else "title" if title_part < 0.5
              else "artist" if artist_part == 0 else "duration" if timing < 0 else "score" if value < 0.6 else "")
    return value, reason


def pick_audio(streams, quality, preferred):
    # A format used before wins, so a refreshed stream keeps its cache. "normal" and "high" take Opus,
    # "low" and "very_high" AAC; the low ones the smallest bitrate, the high ones the largest.
    audio = [s for s in streams if s["vcodec"] == "none"]
    for stream in audio:
        if stream["format_id"] == preferred:
            return stream
    pool = sorted([s for s in audio if (s["acodec"] == "opus") == (quality in ("normal", "high"))] or audio,
                  key=lambda s: s["tbr"])
    if not pool:
        raise Failure("format_unavailable", "No audio stream is available for this video.")
    return pool[0] if quality in ("low", "normal") else pool[-1]


def pick_video(streams, height):
    found = [s for s in streams if s["vcodec"].startswith("avc1") and 0 < s.get("height", 0) <= height]
    if not found:
        raise Failure("format_unavailable", "No video stream is available for this video.")
    return max(found, key=lambda s: s["height"])


class Session:
    """One lookup on one route; on "proxy" every YouTube call goes through a fresh lease."""

    def __init__(self, bridge, route, kind="", source=None):
        self.bridge, self.route, self.lease, self.session, self.cached = bridge, route, "", "", None
        self.visitor_cache, self.discovery = False, None
        if route == "proxy":
            issued = json.loads(str(bridge.proxySessionFor(kind, source) if source else bridge.proxySession(kind)))
            self.lease, self.session, self.cached = issued["lease_id"], issued.get("session_id", ""), issued.get("cached_match")

    def call(self, url, body=None, client="player", lease=None, visitor=""):
        self.bridge.checkActive()
        headers = {"User-Agent": CLIENTS[client][1]}
        if visitor:
            headers["X-Goog-Visitor-Id"] = visitor
        if body is not None:
            headers["Content-Type"] = "application/json"
        answer = json.loads(str(self.bridge.youtubeHttp(
            self.lease if lease is None else lease, url, "GET" if body is None else "POST", json.dumps(headers),
            "" if body is None else base64.b64encode(json.dumps(body).encode()).decode(),
            5000 if self.bridge.foregroundRace() else 8000)))
        if answer.get("status") == 429:
            raise Failure("rate_limited", "YouTube is limiting requests right now. Try again shortly.")
        if answer.get("status") != 200:
            raise Failure("network_failure", NETWORK, error_code="HTTP_%s" % answer.get("status"))
        return base64.b64decode(answer.get("body") or "")

    def visitor(self):
        # The client config's visitor id, kept for 30 minutes; fast media attempts go without one.
        with _lock:
            value, at = _visitor
        if value and time.time() - at < 1800:
            self.visitor_cache = True
            return value
        if self.bridge.mediaProfile() == "fast":
            return ""
        text = self.call("https://www.youtube.com/sw.js_data").decode()
        value = json.loads(text[text.index("\n") + 1:])[0][2][0][0][13]
        with _lock:
            _visitor[:] = [value, time.time()]
        return value

    def media(self, video_id):
        if not re.fullmatch(r"[A-Za-z0-9_-]{11}", video_id or ""):
            raise Failure("not_found", "This isn't a YouTube video.")
        visitor = self.visitor()
        data = json.loads(self.call(PLAYER, {"context": {"client": dict(CLIENTS["player"][0], visitorData=visitor)},
                                             "videoId": video_id, "contentCheckOk": True, "racyCheckOk": True},
                                    visitor=visitor))
        status = data.get("playabilityStatus") or {}
        if status.get("status") in ("LOGIN_REQUIRED", "AGE_CHECK_REQUIRED", "CONTENT_CHECK_REQUIRED"):
            raise Failure("restricted_content", "This video needs a signed-in YouTube account.")
        if status.get("status") != "OK":
            raise Failure("unavailable", status.get("reason") or "This video is unavailable.")
        details = data["videoDetails"]
        info = {"id": details["videoId"], "title": details.get("title", ""), "channel": details.get("author", ""),
                "duration": int(details.get("lengthSeconds") or 0), "route": self.route}
        if self.route == "proxy":
            info.update(proxy_session=self.session, proxy_transport="device")
        if self.visitor_cache:
            info["visitor_cache"] = True
        streams = []
        for found in (data.get("streamingData") or {}).get("adaptiveFormats", []):
            if "url" not in found:
                continue
            mime, _, rest = found["mimeType"].partition(";")
            kind, container = mime.strip().split("/")
            codec = re.search(r'codecs="([^"]+)"', rest).group(1)
            stream = {"url": found["url"], "headers": {}, "bytes": int(found.get("contentLength") or -1),
                      "format_id": str(found["itag"]), "ext": "m4a" if kind == "audio" and container == "mp4" else container,
                      "acodec": codec if kind == "audio" else "none", "vcodec": codec if kind == "video" else "none",
                      "tbr": round(found.get("bitrate", 0) / 1000, 1)}
            if kind == "video":
                stream.update(width=found.get("width", 0), height=found.get("height", 0))
            if self.lease:
                stream["proxy_lease"] = self.lease
            streams.append(stream)
        return info, streams

    def search(self, profile, text):
        lease = None
        if self.route == "device" and not self.bridge.publicDiscovery():
            # This attempt searches through the proxy; without a lease it searches directly.
            if self.discovery is None:
                try:
                    self.discovery = json.loads(str(self.bridge.proxySession("search")))["lease_id"]
                except Exception:
                    self.bridge.checkActive()
                    self.discovery = ""
            lease = self.discovery
        client, _, filter = CLIENTS[profile]
        data = json.loads(self.call(SEARCH[profile], {"context": {"client": client}, "query": text, "params": filter},
                                    profile, lease))
        found = []
        if profile == "video":
            for row in renderers(data, "videoRenderer"):
                found.append({"id": row.get("videoId"), "title": runs(row.get("title")),
                              "channel": runs(row.get("ownerText") or row.get("longBylineText")),
                              "duration": seconds(runs(row.get("lengthText")))})
        else:
            for row in renderers(data, "musicResponsiveListItemRenderer"):
                columns = [(c.get("musicResponsiveListItemFlexColumnRenderer") or {}).get("text") or {}
                           for c in row.get("flexColumns", [])]
                details = [r.get("text", "") for r in (columns[1] if len(columns) > 1 else {}).get("runs", [])]
                found.append({"id": (row.get("playlistItemData") or {}).get("videoId"),
                              "title": runs(columns[0]) if columns else "", "channel": details[0] if details else "",
                              "duration": seconds(details[-1]) if details else 0})
        return [f for f in found if f["id"]]

    def match(self, track, exclude, extra):
        # The preferred search first, then the other one when nothing fits; best score first.
        profiles = ["music", "video"] if self.bridge.searchProfile() == "music" else ["video", "music"]
        artist = track.get("artist", "").split(",")[0].strip()
        best, seen = None, set()
        for count, profile in enumerate(profiles, 1):
            found = [c for c in self.search(profile, "%s %s" % (artist, track["title"])) if c["id"] not in seen]
            extra.update(query_count=count, candidate_count=extra["candidate_count"] + len(found))
            if count > 1:
                extra["recovery_search"] = True
            accepted = []
            for candidate in found:
                seen.add(candidate["id"])
                if candidate["id"] in exclude:
                    continue
                value, reason = score(track, candidate)
                if not reason:
                    accepted.append((value, candidate))
                elif best is None or value > best[0]:
                    best = (value, candidate, reason)
            if accepted:
                return [c for _, c in sorted(accepted, key=lambda pair: -pair[0])]
        if not extra["candidate_count"]:
            raise Failure("no_results", "YouTube found nothing for this song.", **extra)
        if best is None:
            raise Failure("no_match", "No other version of this song was found on YouTube.", **extra)
        raise Failure("candidates_rejected", "No matching song was found on YouTube.", rejection_reason=best[2],
                      best_candidate_id=best[1]["id"], **extra)


def audio(session, query):
    info, streams = session.media(query.strip())
    quality = session.bridge.audioQuality()
    return dict(info, direct_streams=[pick_audio(streams, quality, session.bridge.audioFormat())], audio_quality=quality)


def play(session, query):
    # A saved video: H.264 up to 720p, with the AAC audio beside it.
    info, streams = session.media(query.strip())
    return dict(info, direct_streams=[pick_video(streams, 720), pick_audio(streams, "very_high", "")])


def music_video_play(session, query):
    info, streams = session.media(json.loads(query).get("video_id"))
    video = pick_video(streams, 360 if session.bridge.mediaProfile() == "fast" else 720)
    return dict(info, height=video["height"], direct_streams=[video, pick_audio(streams, "very_high", "")])


def official_video(session, query):
    request = json.loads(query)
    track = metadata(session.bridge, request.get("track") or {})
    artist = track.get("artist", "").split(",")[0].strip()
    for candidate in session.search("video", "%s %s official video" % (artist, track["title"])):
        named = set(words(candidate["title"]))
        # A music video runs longer than the song, so its length is not compared.
        if "official" in named and named & {"video", "mv"} and not named & {"audio", "lyric", "lyrics", "visualizer"} \
                and not score(track, candidate, False)[1]:
            return {"video": dict(candidate, official_video=True)}
    return {"video": None}


def resolve_track(session, query):
    started = time.time()
    track = json.loads(query)
    exclude = set(track.get("exclude") or [])
    known = metadata(session.bridge, track)
    request = json.dumps({"id": track.get("id", ""), "exclude": sorted(exclude)})
    extra = {"candidate_count": 0, "query_count": 0, "cache_hit": False}
    cached = session.cached
    if session.route == "device":
        try:
            cached = json.loads(str(session.bridge.cachedMatch(request)))
        except Exception:
            session.bridge.checkActive()
    cached = ((cached or {}).get("item") or cached or {}).get("id")
    # A remembered match goes first; if it no longer plays, the search runs without it. At most
    # three videos are tried.
    candidates = [cached] if cached and cached not in exclude else []
    extra["cache_hit"] = bool(candidates)
    result, failure, searched = None, None, False
    for attempt in range(3):
        if not candidates:
            if searched:
                break
            searched, extra["cache_hit"] = True, False
            candidates = [c["id"] for c in session.match(known, exclude, extra)]
        video = candidates.pop(0)
        try:
            result = audio(session, video)
            break
        except Failure as error:
            if error.kind not in ("unavailable", "restricted_content", "format_unavailable"):
                raise
            failure = error
            exclude.add(video)
    if result is None:
        raise failure
    session.bridge.trace("match", request, json.dumps(dict(extra, route=session.route, item={
        k: result[k] for k in ("id", "title", "channel", "duration")})), int((time.time() - started) * 1000))
    return dict(result, spotify_metadata=known, matcher_version=3, **extra)


def recommend(bridge, query, cache_dir):
    # Radio from the seed's artists' and album's tracks, turned by the round so each fill starts
    # elsewhere; the excluded ids and the seed never come back.
    request = json.loads(query)
    seen = set(request.get("exclude") or []) | {request["id"]}
    seed = embed(bridge, "track", request["id"])
    tracks = []
    for uri in [a.get("uri", "") for a in seed.get("artists") or []] + [seed.get("relatedEntityUri") or ""]:
        parts = uri.split(":")
        if len(parts) != 3:
            continue
        try:
            rows = embed(bridge, parts[1], parts[2]).get("trackList") or []
        except Failure as error:
            if error.kind != "not_found":
                raise
            continue
        for row in rows:
            id = row.get("uri", "").split(":")[-1]
            if id not in seen and row.get("title"):
                seen.add(id)
                tracks.append({"id": id, "title": row["title"], "artist": row.get("subtitle", ""),
                               "duration": (row.get("duration") or 0) / 1000,
                               "sourceUrl": "https://open.spotify.com/track/" + id})
    start = int(request.get("round") or 0) * 3 % max(1, len(tracks))
    return {"tracks": (tracks[start:] + tracks[:start])[:10]}


def artwork(bridge, query, cache_dir):
    id = query.strip()
    if not re.fullmatch(r"[A-Za-z0-9]{22}", id):
        raise Failure("not_found", "This isn't a Spotify track.")
    url = image(embed(bridge, "track", id))
    if not url:
        raise Failure("not_found", "This song has no artwork.")
    status, data = fetch(bridge, url)
    if status != 200:
        raise Failure("network_failure", "The artwork could not be loaded.")
    folder = os.path.join(cache_dir, "spotify-art")
    os.makedirs(folder, exist_ok=True)
    path = os.path.join(folder, id + ".jpg")
    # Written beside the final name and renamed, so a reader never sees half an image.
    partial = "%s.%d.part" % (path, threading.get_ident())
    with open(partial, "wb") as file:
        file.write(data)
    os.replace(partial, path)
    return {"id": id, "path": path, "bytes": len(data)}


def recent_destination(bridge, query, cache_dir):
    item = json.loads(query)
    kind, id = item.get("type", ""), item.get("id", "")
    if kind not in ("artist", "playlist", "album") or not re.fullmatch(r"[A-Za-z0-9]{22}", id):
        raise Failure("not_found", "This item has no public Spotify page.")
    entity = embed(bridge, kind, id)
    found = {"type": kind, "id": id, "title": entity.get("name") or entity.get("title") or item.get("title", ""),
             "artwork": image(entity)}
    if item.get("collectionKey"):
        found["collectionKey"] = item["collectionKey"]
    return found


def playlist(bridge, query, cache_dir):
    # YouTube's browse call is outside the bridge's allow-list, so it is made here.
    list_id = query.strip()
    status, body = fetch(bridge, BROWSE, json.dumps({"context": {"client": CLIENTS["video"][0]},
                                                     "browseId": "VL" + list_id}).encode())
    if status != 200:
        raise Failure("not_found" if status in (400, 404) else "network_failure", "This playlist could not be read.")
    data = json.loads(body)
    title = ((data.get("metadata") or {}).get("playlistMetadataRenderer") or {}).get("title")
    if not title:
        raise Failure("not_found", "This playlist is private or doesn't exist.")
    items = [{"id": row["videoId"], "title": runs(row.get("title")), "duration": int(row.get("lengthSeconds") or 0)}
             for row in renderers(data, "playlistVideoRenderer") if row.get("isPlayable") and row.get("videoId")]
    return {"id": list_id, "title": title, "items": items}


MEDIA = {"audio": audio, "play": play, "resolve_track": resolve_track, "music_video_play": music_video_play,
         "official_video": official_video}
PAGES = {"recommend": recommend, "artwork": artwork, "recent_destination": recent_destination, "playlist": playlist}


def broker(bridge, action, query):
    # The fallback broker answers whole lookups: "match" a track to a video, "audio" a video's stream.
    def ask(kind, value):
        answer = json.loads(str(bridge.request(kind, value)))
        if "error" in answer:
            raise Failure(answer.get("error_kind") or "network_failure", answer["error"])
        return answer
    if action == "audio":
        return ask("audio", query.strip())
    if action != "resolve_track":
        return None
    started = time.time()
    found = ask("match", query)
    bridge.trace("match", query, json.dumps(found), int((time.time() - started) * 1000))
    track = {k: v for k, v in json.loads(query).items() if k not in ("exclude", "_fresh_request")}
    return dict(ask("audio", found["item"]["id"]), spotify_metadata=track, matcher_version=3)


def on_route(bridge, action, query, route):
    if route == "device":
        return MEDIA[action](Session(bridge, route), query)
    try:
        source = None
        if action == "resolve_track":
            track = json.loads(query)
            source = json.dumps({"id": track.get("id", ""), "exclude": track.get("exclude") or []})
        session = Session(bridge, route, action, source)
    except Exception as error:
        bridge.checkActive()
        session, failure = None, Failure("proxy_unavailable", "The streaming proxy is unavailable right now.",
                                         error_code=java_code(error))
    if session is not None:
        try:
            return MEDIA[action](session, query)
        except Failure as error:
            if error.kind not in RETRYABLE:
                raise
            failure = error
        except Exception as error:
            bridge.checkActive()
            failure = Failure("network_failure", NETWORK, error_code=java_code(error))
    answer = broker(bridge, action, query)
    if answer is None:
        raise failure
    return answer


def lookup(bridge, action, query, routes):
    failure = None
    for route in routes:
        if failure is not None and route == "proxy":
            bridge.directMediaFailed()
        try:
            return json.dumps(on_route(bridge, action, query, route))
        except Failure as error:
            failure = error
        except Exception as error:
            bridge.checkActive()
            failure = Failure("network_failure", NETWORK, error_code=java_code(error))
        if failure.kind not in RETRYABLE:
            break
    return json.dumps(failure.answer(route))


def page(bridge, action, query, cache_dir):
    try:
        return json.dumps(PAGES[action](bridge, query, cache_dir))
    except Failure as error:
        return json.dumps(error.answer("device"))
    except Exception as error:
        bridge.checkActive()
        return json.dumps(Failure("network_failure", "The connection failed. Try again shortly.",
                                  error_code=java_code(error)).answer("device"))


def extract(action, query, native_library_dir, cache_dir, bridge, use_proxy_first, background):
    if action in PAGES:
        return page(bridge, action, query, cache_dir)
    if action not in MEDIA:
        return json.dumps({"error": "This request is not supported.", "error_kind": "unsupported"})
    routes = ["proxy", "device"] if use_proxy_first else ["device", "proxy"]
    return lookup(bridge, action, query, routes if bridge.allowProxy() else ["device"])


def proxy_extract(action, query, native_library_dir, cache_dir, bridge, background):
    if action not in MEDIA:
        return extract(action, query, native_library_dir, cache_dir, bridge, False, background)
    return lookup(bridge, action, query, ["proxy"])


def trim_memory():
    with _lock:
        _visitor[:] = ["", 0.0]
    gc.collect()
    return json.dumps({"trimmed": True})
