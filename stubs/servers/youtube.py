"""Stands in for YouTube's web API on www.youtube.com and music.youtube.com.

POST /youtubei/v1/player answers videoDetails, playabilityStatus and streamingData.adaptiveFormats
with media.py's URLs; POST /youtubei/v1/search finds catalog videos by words (videoRenderer rows on
www, musicResponsiveListItemRenderer song rows on music); POST /youtubei/v1/browse with browseId
"VL<list id>" answers a playlist's playlistVideoRenderer rows; GET /sw.js_data answers the client
config that carries a fresh visitor id.
"""
import json
import os
import re
import secrets

import catalog
import media

HOSTS = ["www.youtube.com", "music.youtube.com"]


def text(value):
    return {"runs": [{"text": value}]}


def length(seconds):
    return "%d:%02d" % divmod(seconds, 60)


def found(query, songs):
    # Videos holding at least half of the query's words in their title or channel, most first.
    asked = re.findall(r"[a-z0-9]+", query.lower())
    ranked = []
    for video, (title, channel, seconds, kind) in catalog.VIDEOS.items():
        have = set(re.findall(r"[a-z0-9]+", (title + " " + channel).lower()))
        hits = sum(word in have for word in asked)
        if asked and hits * 2 >= len(asked) and (kind == "song" or not songs):
            ranked.append((-hits, len(ranked), video))
    return [video for _, _, video in sorted(ranked)]


def search(request, music):
    videos = found(request.get("query", ""), music)
    if music:
        rows = [{"musicResponsiveListItemRenderer": {
            "flexColumns": [
                {"musicResponsiveListItemFlexColumnRenderer": {"text": {"runs": [{
                    "text": catalog.VIDEOS[v][0], "navigationEndpoint": {"watchEndpoint": {"videoId": v}}}]}}},
                {"musicResponsiveListItemFlexColumnRenderer": {"text": {"runs": [
                    {"text": catalog.VIDEOS[v][1].replace(" - Topic", "")}, {"text": " \u2022 "},
                    {"text": catalog.SONG_ALBUMS.get(v, "")}, {"text": " \u2022 "},
                    {"text": length(catalog.VIDEOS[v][2])}]}}}],
            "playlistItemData": {"videoId": v}}} for v in videos]
        return {"contents": {"tabbedSearchResultsRenderer": {"tabs": [{"tabRenderer": {
            "title": "YT Music", "selected": True, "content": {"sectionListRenderer": {"contents": [
                {"musicShelfRenderer": {"title": text("Songs"), "contents": rows}}]}}}}]}}}
    rows = [{"videoRenderer": {
        "videoId": v, "title": text(catalog.VIDEOS[v][0]), "ownerText": text(catalog.VIDEOS[v][1]),
        "lengthText": {"simpleText": length(catalog.VIDEOS[v][2])}}} for v in videos]
    return {"estimatedResults": str(len(rows)), "contents": {"twoColumnSearchResultsRenderer": {
        "primaryContents": {"sectionListRenderer": {"contents": [{"itemSectionRenderer": {"contents": rows}}]}}}}}


def player(request):
    video = request.get("videoId", "")
    if video not in catalog.VIDEOS:
        return {"playabilityStatus": {"status": "ERROR", "reason": "This video is unavailable"}}
    title, channel, seconds, kind = catalog.VIDEOS[video]
    details = {"videoId": video, "title": title, "author": channel, "lengthSeconds": str(seconds),
               "channelId": "UC" + video.ljust(22, "x"), "isLiveContent": False}
    if kind == "restricted":
        return {"playabilityStatus": {"status": "LOGIN_REQUIRED", "reason": "Sign in to confirm your age"},
                "videoDetails": details}
    formats = []
    for itag in media.itags(video):
        ext, mime, codecs, _ = media.FORMATS[itag]
        size = os.path.getsize(media.path(video, itag))
        entry = {"itag": itag, "url": media.url(video, itag), "mimeType": '%s; codecs="%s"' % (mime, codecs),
                 "bitrate": size * 8 // seconds, "averageBitrate": size * 8 // seconds,
                 "contentLength": str(size), "approxDurationMs": str(seconds * 1000)}
        if mime.startswith("audio/"):
            entry.update(audioQuality="AUDIO_QUALITY_LOW" if itag in (139, 250) else "AUDIO_QUALITY_MEDIUM",
                         audioSampleRate="48000" if codecs == "opus" else "44100", audioChannels=1)
        else:
            width, height = media.HEIGHTS[itag]
            entry.update(width=width, height=height, qualityLabel="%dp" % height, fps=15)
        formats.append(entry)
    return {"playabilityStatus": {"status": "OK"}, "videoDetails": details,
            "streamingData": {"expiresInSeconds": "21540", "adaptiveFormats": formats}}


def browse(request):
    listing = catalog.YT_PLAYLISTS.get(request.get("browseId", "")[2:])
    if not request.get("browseId", "").startswith("VL") or listing is None:
        return {"alerts": [{"alertRenderer": {"type": "ERROR", "text": text("The playlist does not exist.")}}]}
    rows = []
    for index, video in enumerate(listing["videos"]):
        if video in catalog.VIDEOS:
            title, channel, seconds, _ = catalog.VIDEOS[video]
            rows.append({"playlistVideoRenderer": {
                "videoId": video, "title": text(title), "shortBylineText": text(channel),
                "lengthSeconds": str(seconds), "index": {"simpleText": str(index + 1)}, "isPlayable": True}})
        else:
            rows.append({"playlistVideoRenderer": {
                "videoId": video, "title": text("[Deleted video]"), "index": {"simpleText": str(index + 1)},
                "isPlayable": False}})
    return {"metadata": {"playlistMetadataRenderer": {"title": listing["title"]}},
            "contents": {"twoColumnBrowseResultsRenderer": {"tabs": [{"tabRenderer": {"selected": True, "content": {
                "sectionListRenderer": {"contents": [{"itemSectionRenderer": {"contents": [
                    {"playlistVideoListRenderer": {"playlistId": request["browseId"][2:], "contents": rows}}]}}]}}}}]}}}


def handle(method, target, headers, body):
    host = headers.get("Host", "").split(":")[0].lower()
    path = target.split("?")[0]
    if method == "GET" and path == "/sw.js_data" and host == "www.youtube.com":
        visitor = "Cgt" + secrets.token_urlsafe(8) + "%3D%3D"
        return 200, {"Content-Type": "application/json; charset=UTF-8"}, \
            (")]}'\n" + json.dumps([["yt.sw.adr", None, [[[None] * 13 + [visitor]]]]])).encode()
    routes = {"/youtubei/v1/search": lambda r: search(r, host == "music.youtube.com")}
    if host == "www.youtube.com":
        routes.update({"/youtubei/v1/player": player, "/youtubei/v1/browse": browse})
    if method != "POST" or path not in routes:
        return 404, {}, b""
    try:
        request = json.loads(body or b"{}")
    except ValueError:
        return 400, {}, b""
    return 200, {"Content-Type": "application/json; charset=UTF-8"}, json.dumps(routes[path](request)).encode()
