"""Stands in for the app's announcement backend, service.example.

POST /api/announcements/poll answers {"items": [...]}, the JSON array a run wrote to
DIR/announcements/<installation_id>.json for the polling install (none when there is no such file).
POST /api/announcements/event appends the event body it got as one line to
DIR/announcement-events.jsonl and answers {}.
"""
import json
import os
import threading

HOSTS = ["service.example"]
ROOT = ""
KEEP = threading.Lock()


def prepare(directory):
    global ROOT
    ROOT = directory
    os.makedirs(os.path.join(ROOT, "announcements"), exist_ok=True)


def handle(method, target, headers, body):
    if method != "POST" or target not in ("/api/announcements/poll", "/api/announcements/event"):
        return 404, {}, b""
    request = json.loads(body)
    if target.endswith("/event"):
        with KEEP, open(os.path.join(ROOT, "announcement-events.jsonl"), "a") as events:
            events.write(json.dumps(request) + "\n")
        return 200, {"Content-Type": "application/json"}, b"{}"
    file = os.path.join(ROOT, "announcements", os.path.basename(request["installation_id"]) + ".json")
    items = []
    if os.path.isfile(file):
        with open(file) as data:
            items = json.load(data)
    return 200, {"Content-Type": "application/json"}, json.dumps({"items": items}).encode()
