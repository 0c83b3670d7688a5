"""Stands in for the app's update backend, updates.example.

POST /api/updates/policy keeps the identity JSON the app sends (one line each in DIR/updates/received.jsonl)
and answers the update policy: DIR/updates/policy.json when a run has written one, else the policy of the
release the app already is (85, so nothing to update). GET /releases/updates/<file> serves the files in
DIR/updates/releases with Range, answering 206 with Content-Range. When the launcher starts, releases 85 and
86 of com.garrator.craveplay are built with Debian's aapt and signed with apksigner (v2/v3) by a key made
here: DIR/updates/release.p12, its certificate DIR/updates/release.der. Needs aapt, android-framework-res,
keytool and apksigner.
"""
import hashlib
import json
import os
import re
import subprocess
import threading

HOSTS = ["updates.example"]
PACKAGE = "com.garrator.craveplay"
RELEASES = {85: "1.13", 86: "1.14"}
ROOT = ""
KEEP = threading.Lock()

MANIFEST = """<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s"
    android:versionCode="%d" android:versionName="%s">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="35" />
    <application android:label="CravePlay" />
</manifest>
"""


def release(code):
    return os.path.join(ROOT, "releases", "craveplay-%d.apk" % code)


def policy(code):
    """The policy whose latest is release code; a run writes the same shape to policy.json."""
    with open(release(code), "rb") as apk:
        digest = hashlib.sha256(apk.read()).hexdigest()
    return json.dumps({"schemaVersion": 1, "packageName": PACKAGE, "enabled": True, "latestVersionCode": code,
                       "minimumVersionCode": 1, "latestVersionName": RELEASES[code],
                       "apkUrl": "https://updates.example/releases/updates/craveplay-%d.apk" % code,
                       "sha256": digest, "releaseNotes": ""})


def prepare(directory):
    global ROOT
    ROOT = os.path.join(directory, "updates")
    os.makedirs(os.path.join(ROOT, "releases"), exist_ok=True)
    for name in ("policy.json", "received.jsonl"):
        if os.path.exists(os.path.join(ROOT, name)):
            os.remove(os.path.join(ROOT, name))
    key = os.path.join(ROOT, "release.p12")
    if not os.path.exists(key):  # releases signed by an earlier key are made again
        for code in RELEASES:
            if os.path.exists(release(code)):
                os.remove(release(code))
        subprocess.run(["keytool", "-genkeypair", "-keystore", key, "-storetype", "PKCS12", "-storepass", "changeit",
                        "-alias", "release", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=CravePlay release (test stand-in)"], check=True, capture_output=True)
        subprocess.run(["keytool", "-exportcert", "-keystore", key, "-storepass", "changeit", "-alias", "release",
                        "-file", os.path.join(ROOT, "release.der")], check=True, capture_output=True)
    for code, name in RELEASES.items():
        if os.path.exists(release(code)):
            continue  # made by an earlier start into the same folder
        manifest, unsigned = os.path.join(ROOT, "AndroidManifest.xml"), os.path.join(ROOT, "unsigned.apk")
        with open(manifest, "w") as file:
            file.write(MANIFEST % (PACKAGE, code, name))
        subprocess.run(["aapt", "package", "-f", "-M", manifest, "-I",
                        "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned], check=True)
        subprocess.run(["apksigner", "sign", "--ks", key, "--ks-pass", "pass:changeit", "--v4-signing-enabled",
                        "false", "--out", release(code), unsigned], check=True)
        os.remove(manifest)
        os.remove(unsigned)


def handle(method, target, headers, body):
    path = target.split("?")[0]
    if path == "/api/updates/policy" and method == "POST":
        with KEEP, open(os.path.join(ROOT, "received.jsonl"), "a") as kept:
            kept.write(json.dumps(json.loads(body)) + "\n")
        written = os.path.join(ROOT, "policy.json")
        answer = open(written).read() if os.path.exists(written) else policy(85)
        return 200, {"Content-Type": "application/json"}, answer.encode()
    name = path[len("/releases/updates/"):]
    file = os.path.join(ROOT, "releases", name)
    if not path.startswith("/releases/updates/") or not re.fullmatch(r"[\w.-]+", name) or not os.path.isfile(file):
        return 404, {}, b""
    with open(file, "rb") as apk:
        data = apk.read()
    kind = {"Content-Type": "application/vnd.android.package-archive", "Accept-Ranges": "bytes"}
    match = re.fullmatch(r"bytes=(\d+)-(\d*)", headers.get("Range", "").strip())
    if not match:
        return 200, kind, data
    start, size = int(match.group(1)), len(data)
    end = min(size - 1, int(match.group(2))) if match.group(2) else size - 1
    if start >= size or start > end:
        return 416, {"Content-Range": "bytes */%d" % size}, b""
    kind["Content-Range"] = "bytes %d-%d/%d" % (start, end, size)
    return 206, kind, data[start:end + 1]
