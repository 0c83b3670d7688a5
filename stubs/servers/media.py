"""Stands in for YouTube's media hosts (*.googlevideo.com /videoplayback).

Serves the catalog's audio (m4a/AAC, webm/Opus) and video (mp4/H.264, no audio) with Range
requests, answering 206 with Content-Range as the real hosts do, and 403 once a URL's expire time
has passed. The files are made with ffmpeg (Debian package ffmpeg) when the launcher starts: a
tone per video for audio, a test pattern for video, each as long as the catalog says.
"""
import os
import re
import subprocess
import time
import urllib.parse
from concurrent.futures import ThreadPoolExecutor

import catalog

HOST = "rr5---sn-4g5e6nsz.googlevideo.com"
HOSTS = [HOST]

# itag -> extension, mime type, codecs, ffmpeg output options (input 0 is the tone, 1 the 360p
# pattern, 2 the 720p pattern).
FORMATS = {
    139: ("m4a", "audio/mp4", "mp4a.40.2", ["-map", "0", "-c:a", "aac", "-b:a", "48k", "-movflags", "+faststart"]),
    140: ("m4a", "audio/mp4", "mp4a.40.2", ["-map", "0", "-c:a", "aac", "-b:a", "128k", "-movflags", "+faststart"]),
    250: ("webm", "audio/webm", "opus", ["-map", "0", "-c:a", "libopus", "-b:a", "64k"]),
    251: ("webm", "audio/webm", "opus", ["-map", "0", "-c:a", "libopus", "-b:a", "160k"]),
    134: ("mp4", "video/mp4", "avc1.4d401e", ["-map", "1", "-c:v", "libx264", "-preset", "ultrafast", "-profile:v",
                                              "main", "-crf", "32", "-pix_fmt", "yuv420p", "-movflags", "+faststart"]),
    136: ("mp4", "video/mp4", "avc1.4d401f", ["-map", "2", "-c:v", "libx264", "-preset", "ultrafast", "-profile:v",
                                              "main", "-crf", "32", "-pix_fmt", "yuv420p", "-movflags", "+faststart"]),
}
HEIGHTS = {134: (640, 360), 136: (1280, 720)}
ROOT = ""


def itags(video):
    return [itag for itag in FORMATS if os.path.isfile(path(video, itag))]


def path(video, itag):
    return os.path.join(ROOT, video, "%d.%s" % (itag, FORMATS[itag][0]))


def make(video, index):
    title, channel, seconds, kind = catalog.VIDEOS[video]
    folder = os.path.join(ROOT, video)
    os.makedirs(folder, exist_ok=True)
    wanted = [itag for itag in FORMATS if itag != 136 or kind == "official"]
    if all(os.path.isfile(path(video, itag)) for itag in wanted):
        return  # made by an earlier start into the same folder
    command = ["ffmpeg", "-v", "error", "-y",
               "-f", "lavfi", "-i", "sine=frequency=%d:duration=%d" % (220 + 30 * index, seconds),
               "-f", "lavfi", "-i", "testsrc=size=640x360:rate=15:duration=%d" % seconds,
               "-f", "lavfi", "-i", "testsrc=size=1280x720:rate=15:duration=%d" % seconds]
    for itag in wanted:
        command += FORMATS[itag][3] + [path(video, itag)]
    subprocess.run(command, check=True)


def prepare(directory):
    global ROOT
    ROOT = os.path.join(directory, "media")
    with ThreadPoolExecutor(os.cpu_count() or 2) as pool:
        list(pool.map(make, catalog.VIDEOS, range(len(catalog.VIDEOS))))


def url(video, itag):
    seconds = catalog.VIDEOS[video][2]
    return "https://%s/videoplayback?%s" % (HOST, urllib.parse.urlencode({
        "expire": int(time.time()) + 6 * 3600, "id": video, "itag": itag, "source": "youtube",
        "mime": FORMATS[itag][1], "clen": os.path.getsize(path(video, itag)), "dur": "%d.000" % seconds}))


def handle(method, target, headers, body):
    parts = urllib.parse.urlsplit(target)
    query = dict(urllib.parse.parse_qsl(parts.query))
    video, itag = query.get("id", ""), query.get("itag", "")
    if parts.path != "/videoplayback" or video not in catalog.VIDEOS or not itag.isdigit() \
            or int(itag) not in FORMATS or not os.path.isfile(path(video, int(itag))):
        return 404, {}, b""
    if int(query.get("expire", "0")) < time.time():
        return 403, {}, b""
    with open(path(video, int(itag)), "rb") as file:
        data = file.read()
    kind = {"Content-Type": FORMATS[int(itag)][1], "Accept-Ranges": "bytes"}
    match = re.fullmatch(r"bytes=(\d*)-(\d*)", headers.get("Range", "").strip())
    if not match or match.group(1) == match.group(2) == "":
        return 200, kind, data
    size = len(data)
    if match.group(1) == "":
        start, end = max(0, size - int(match.group(2))), size - 1
    else:
        start = int(match.group(1))
        end = min(size - 1, int(match.group(2))) if match.group(2) else size - 1
    if start >= size or start > end:
        return 416, {"Content-Range": "bytes */%d" % size}, b""
    kind["Content-Range"] = "bytes %d-%d/%d" % (start, end, size)
    return 206, kind, data[start:end + 1]
