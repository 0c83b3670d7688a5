"""Stands in for the app's fallback broker on fallback.example (ProxyFallback.request).

POST /api/fallback/v9/request takes {kind, value, include_prefix, ...}. "match" (value: the track's
JSON) finds the Spotify track's song upload among the YouTube stand-in's videos, by the track's name
and first artist, skipping "exclude", and answers {item: {id, title, channel, duration}}. "audio"
(value: a video id) answers the video's whole audio lookup as the device's would, on route "proxy":
id, title, channel, duration, proxy_session, audio_quality and the largest AAC stream in
direct_streams, with its first 16 KiB as initial_bytes when include_prefix is set. Failures answer
{error, error_kind}. Matches made here are what proxy_config.py answers as cached_match.
"""
import base64
import json
import re
import secrets

import catalog
import media
import youtube

HOSTS = ["fallback.example"]
MATCHES = {}  # Spotify track id -> the item last matched to it


def failure(kind, message):
    return {"error": message, "error_kind": kind}


def match(track):
    known = catalog.TRACKS.get(track.get("id", ""))
    title = known[0] if known else track.get("title", "")
    artist = catalog.ARTISTS[known[1][0]] if known else track.get("artist", "").split(",")[0]
    wanted = set(re.findall(r"[a-z0-9]+", title.lower()))
    for video in youtube.found("%s %s" % (artist, title), True):
        name, channel, seconds, _ = catalog.VIDEOS[video]
        if wanted and wanted <= set(re.findall(r"[a-z0-9]+", name.lower())) \
                and video not in (track.get("exclude") or []):
            item = {"id": video, "title": name, "channel": channel, "duration": seconds}
            if track.get("id"):
                MATCHES[track["id"]] = item
            return {"item": item, "route": "proxy"}
    return failure("no_match", "No matching song was found on YouTube.")


def audio(video, prefix):
    found = youtube.player({"videoId": video})
    status = found["playabilityStatus"]["status"]
    if status == "LOGIN_REQUIRED":
        return failure("restricted_content", "This video needs a signed-in YouTube account.")
    if status != "OK":
        return failure("unavailable", found["playabilityStatus"].get("reason") or "This video is unavailable.")
    formats = [f for f in found["streamingData"]["adaptiveFormats"] if f["mimeType"].startswith("audio/mp4")]
    if not formats:
        return failure("format_unavailable", "No audio stream is available for this video.")
    chosen = max(formats, key=lambda f: f["bitrate"])
    stream = {"url": chosen["url"], "headers": {}, "bytes": int(chosen["contentLength"]),
              "format_id": str(chosen["itag"]), "ext": "m4a", "acodec": re.search(r'codecs="([^"]+)"',
              chosen["mimeType"]).group(1), "vcodec": "none", "tbr": round(chosen["bitrate"] / 1000, 1)}
    if prefix:
        with open(media.path(video, chosen["itag"]), "rb") as file:
            stream["initial_bytes"] = base64.b64encode(file.read(16 * 1024)).decode()
    details = found["videoDetails"]
    return {"id": video, "title": details["title"], "channel": details["author"],
            "duration": int(details["lengthSeconds"]), "route": "proxy", "proxy_session": secrets.token_hex(12),
            "audio_quality": "very_high", "direct_streams": [stream]}


def handle(method, target, headers, body):
    if method != "POST" or target.split("?")[0] != "/api/fallback/v9/request":
        return 404, {}, b""
    call = json.loads(body or b"{}")
    if call.get("kind") == "match":
        answer = match(json.loads(call.get("value") or "{}"))
    elif call.get("kind") == "audio":
        answer = audio(str(call.get("value", "")).strip(), bool(call.get("include_prefix")))
    else:
        answer = failure("unsupported", "This request is not supported.")
    return 200, {"Content-Type": "application/json"}, json.dumps(answer).encode()
