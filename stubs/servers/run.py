"""Launcher of the stand-ins for the outside servers, for test and start runs on this machine.

    python3 stubs/servers/run.py DIR

Makes DIR; writes DIR/ca.pem (a CA made here), DIR/truststore.p12 (that CA, store password
"changeit"), DIR/hosts (one "127.0.0.1 host" line per stubbed host); lets each stub module prepare
its files (media, images); serves HTTPS on 127.0.0.1:443 with one certificate for every stubbed
host, and HTTP on 127.0.0.1:80 when a module asks for it (PLAIN = True), routing each request by
its Host header; writes DIR/ready once listening and runs until killed. Requests are appended to
DIR/access.log. Needs openssl, keytool and ffmpeg; updates.py also aapt and apksigner.

Each stub module names its HOSTS and answers handle(method, target, headers, body) with
(status, headers, body); add new ones to MODULES. A module that listens elsewhere as well (the
forward proxy) starts that in serve(DIR), after DIR/hosts is written.
"""
import http.server
import os
import secrets
import ssl
import subprocess
import sys
import threading

import announcements
import collectors
import fallback
import images
import lrclib
import media
import proxy_config
import spotify_pages
import updates
import youtube

MODULES = [youtube, media, spotify_pages, images, announcements, collectors, updates, proxy_config, fallback,
           lrclib]
ROUTES = {host: module for module in MODULES for host in module.HOSTS}
LOG = threading.Lock()


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        try:
            status, headers, data = ROUTES[host].handle(self.command, self.path, self.headers, body) \
                if host in ROUTES else (404, {}, b"")
        except Exception as error:
            status, headers, data = 500, {"Content-Type": "text/plain"}, repr(error).encode()
        with LOG, open(self.server.log, "a") as log:
            log.write("%s %s %s %s %d\n" % (host, self.command, self.path, self.headers.get("Range", "-"), status))
        self.send_response(status)
        for name, value in headers.items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    do_GET = do_POST = do_HEAD = do_PUT = do_DELETE = do_OPTIONS = answer

    def log_message(self, format, *args):
        pass


class Server(http.server.ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, address):
        # Clients that hang up mid-answer (players seeking, cancelled calls) are not errors here.
        if not isinstance(sys.exc_info()[1], OSError):
            super().handle_error(request, address)


def certificates(directory, hosts):
    def run(*command):
        subprocess.run(command, check=True, capture_output=True)
    path = lambda name: os.path.join(directory, name)
    run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256", "-days", "3650",
        "-subj", "/CN=CravePlay test stubs CA", "-keyout", path("ca.key"), "-out", path("ca.pem"),
        "-addext", "basicConstraints=critical,CA:TRUE", "-addext", "keyUsage=critical,keyCertSign,cRLSign")
    run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=" + hosts[0],
        "-keyout", path("server.key"), "-out", path("server.csr"))
    with open(path("server.ext"), "w") as ext:
        ext.write("subjectAltName=%s\nbasicConstraints=CA:FALSE\nextendedKeyUsage=serverAuth\n"
                  "keyUsage=critical,digitalSignature,keyEncipherment\n" % ",".join("DNS:" + h for h in hosts))
    run("openssl", "x509", "-req", "-sha256", "-days", "825", "-in", path("server.csr"), "-CA", path("ca.pem"),
        "-CAkey", path("ca.key"), "-set_serial", str(secrets.randbits(63)), "-extfile", path("server.ext"),
        "-out", path("server.pem"))
    if os.path.exists(path("truststore.p12")):
        os.remove(path("truststore.p12"))
    run("keytool", "-importcert", "-noprompt", "-alias", "craveplay-stubs", "-file", path("ca.pem"),
        "-keystore", path("truststore.p12"), "-storetype", "PKCS12", "-storepass", "changeit")


def main():
    directory = os.path.abspath(sys.argv[1])
    os.makedirs(directory, exist_ok=True)
    if os.path.exists(os.path.join(directory, "ready")):
        os.remove(os.path.join(directory, "ready"))
    hosts = sorted(ROUTES)
    certificates(directory, hosts)
    with open(os.path.join(directory, "hosts"), "w") as file:
        file.write("".join("127.0.0.1 %s\n" % host for host in hosts))
    for module in MODULES:
        if hasattr(module, "prepare"):
            module.prepare(directory)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(directory, "server.pem"), os.path.join(directory, "server.key"))
    servers = [Server(("127.0.0.1", 443), Handler)]
    # The handshake runs on the request's own thread, so one slow client never holds up accept().
    servers[0].socket = context.wrap_socket(servers[0].socket, server_side=True, do_handshake_on_connect=False)
    if any(getattr(module, "PLAIN", False) for module in MODULES):
        servers.append(Server(("127.0.0.1", 80), Handler))
    for server in servers:
        server.log = os.path.join(directory, "access.log")
        threading.Thread(target=server.serve_forever, daemon=True).start()
    for module in MODULES:
        if hasattr(module, "serve"):
            module.serve(directory)
    open(os.path.join(directory, "ready"), "w").close()
    threading.Event().wait()


if __name__ == "__main__":
    main()
