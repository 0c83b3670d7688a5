"""Stands in for Spotify's image host i.scdn.co.

Answers GET /image/<16-hex size prefix><24-hex key> with a JPEG, one plain colour per catalog
album, artist and playlist, made with ffmpeg when the launcher starts.
"""
import hashlib
import os
import subprocess

import catalog

HOSTS = ["i.scdn.co"]
SIZES = {640: "ab67616d0000b273", 300: "ab67616d00001e02", 64: "ab67616d00004851"}
ROOT = ""


def key(owner):
    return hashlib.md5(owner.encode()).hexdigest()[:24]


def prepare(directory):
    global ROOT
    ROOT = os.path.join(directory, "images")
    os.makedirs(ROOT, exist_ok=True)
    for owner in list(catalog.ARTISTS) + list(catalog.ALBUMS) + list(catalog.PLAYLISTS):
        subprocess.run(["ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=0x%s:s=300x300" % key(owner)[:6],
                        "-frames:v", "1", os.path.join(ROOT, key(owner) + ".jpg")], check=True)


def handle(method, target, headers, body):
    name = target.split("?")[0][len("/image/"):]
    file = os.path.join(ROOT, name[16:] + ".jpg")
    if not target.startswith("/image/") or name[:16] not in SIZES.values() or len(name) != 40 \
            or not name.isalnum() or not os.path.isfile(file):
        return 404, {}, b""
    with open(file, "rb") as image:
        return 200, {"Content-Type": "image/jpeg"}, image.read()
