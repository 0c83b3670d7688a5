"""Stands in for the app's proxy lease service on proxy-config.example (DeviceProxy) and for the
forward proxy that its leases name (GATE:PORT).

POST /api/android/proxy-session answers a lease: scheme "http", host GATE, port PORT, a username
that carries the lease's session id, the password of this start, lease_id (32 hex), session_id
(24 hex) and expires_at (seconds). A "match" or "resolve_track" call whose value names a track the
fallback stand-in has matched to a video not in its "exclude" also gets cached_match {item}; a
lookup_only call gets only that (and lookup_only), no lease. While DIR/proxy-config.down exists
(a test's outage) every call gets 503.

The forward proxy (HTTP on 127.0.0.1:PORT, started by the launcher) takes CONNECT host:port with
the Basic Proxy-Authorization of a live lease, and tunnels it to where DIR/hosts points that host
(the other stand-ins); no credentials or an expired lease get 407 with a Basic challenge, a host
outside DIR/hosts 502, other methods 405. Each CONNECT is logged to DIR/access.log.
"""
import base64
import http.server
import json
import os
import secrets
import socket
import threading
import time

import fallback

GATE = "gate.proxy-config.example"
PORT = 3128
HOSTS = ["proxy-config.example", GATE]
PASSWORD = secrets.token_hex(12)
SESSIONS = {}  # username -> expires_at
ADDRESSES = {}  # host -> address, from DIR/hosts
LOG = [""]
DOWN = [""]


def handle(method, target, headers, body):
    host = headers.get("Host", "").split(":")[0].lower()
    if host != HOSTS[0] or method != "POST" or target.split("?")[0] != "/api/android/proxy-session":
        return 404, {}, b""
    if os.path.exists(DOWN[0]):
        return 503, {}, b""
    call = json.loads(body or b"{}")
    answer = {}
    if call.get("kind") in ("match", "resolve_track") and call.get("value"):
        track = json.loads(call["value"])
        item = fallback.MATCHES.get(track.get("id", ""))
        if item and item["id"] not in (track.get("exclude") or []):
            answer["cached_match"] = {"item": item}
    if call.get("lookup_only"):
        answer["lookup_only"] = True
    else:
        session, expires = secrets.token_hex(12), int(time.time()) + 600
        SESSIONS["craveplay-session-" + session] = expires
        answer.update(scheme="http", host=GATE, port=PORT, username="craveplay-session-" + session,
                      password=PASSWORD, lease_id=secrets.token_hex(16), session_id=session, expires_at=expires)
    return 200, {"Content-Type": "application/json"}, json.dumps(answer).encode()


def pipe(source, target):
    try:
        while True:
            data = source.read1(65536) if hasattr(source, "read1") else source.recv(65536)
            if not data:
                break
            target.sendall(data)
    except OSError:
        pass
    finally:
        try:
            target.shutdown(socket.SHUT_WR)
        except OSError:
            pass


class Tunnel(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def refuse(self, status, headers=()):
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", "0")
        self.end_headers()
        return status

    def do_CONNECT(self):
        host, _, port = self.path.rpartition(":")
        try:
            user, _, password = base64.b64decode(
                self.headers.get("Proxy-Authorization", "").partition("Basic ")[2]).decode().partition(":")
        except ValueError:
            user, password = "", ""
        upstream = None
        if SESSIONS.get(user, 0) < time.time() or password != PASSWORD:
            status = self.refuse(407, [("Proxy-Authenticate", 'Basic realm="proxy"')])
        elif host.lower() not in ADDRESSES or not port.isdigit():
            status = self.refuse(502)
        else:
            upstream = socket.create_connection((ADDRESSES[host.lower()], int(port)), timeout=10)
            status = 200
        with open(LOG[0], "a") as log:
            log.write("%s CONNECT %s - %d\n" % (GATE, self.path, status))
        if upstream is None:
            return
        self.close_connection = True
        self.send_response(200, "Connection established")
        self.end_headers()
        back = threading.Thread(target=pipe, args=(upstream, self.connection), daemon=True)
        back.start()
        pipe(self.rfile, upstream)
        back.join()
        upstream.close()

    def do_GET(self):
        self.refuse(405)

    do_POST = do_HEAD = do_PUT = do_DELETE = do_OPTIONS = do_GET

    def log_message(self, format, *args):
        pass


def serve(directory):
    LOG[0] = os.path.join(directory, "access.log")
    DOWN[0] = os.path.join(directory, "proxy-config.down")
    if os.path.exists(DOWN[0]):
        os.remove(DOWN[0])  # left by a run that was killed mid-test
    with open(os.path.join(directory, "hosts")) as hosts:
        ADDRESSES.update((name, address) for address, name in (line.split() for line in hosts if line.strip()))
    server = http.server.ThreadingHTTPServer(("127.0.0.1", PORT), Tunnel)
    server.daemon_threads = True
    threading.Thread(target=server.serve_forever, daemon=True).start()
