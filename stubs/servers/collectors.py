"""Stands in for the app's own collectors: app.example (telemetry uploads, POST
/api/android/telemetry) and events.example (affiliate events, POST /api/android/events).

Each body is appended as one line to DIR/<host>.jsonl (app.example.jsonl, events.example.jsonl)
and answered 200 with {}.
"""
import json
import os
import threading

HOSTS = ["app.example", "events.example"]
PATHS = {"/api/android/telemetry": "app.example", "/api/android/events": "events.example"}
ROOT = ""
KEEP = threading.Lock()


def prepare(directory):
    global ROOT
    ROOT = directory


def handle(method, target, headers, body):
    host = (headers.get("Host") or "").split(":")[0].lower()
    if method != "POST" or PATHS.get(target) != host:
        return 404, {}, b""
    with KEEP, open(os.path.join(ROOT, host + ".jsonl"), "a") as kept:
        kept.write(json.dumps(json.loads(body)) + "\n")
    return 200, {"Content-Type": "application/json"}, b"{}"
