# Stand-in for Chaquopy's embedded interpreter, for running on this machine: Python.java starts this file in
# /usr/bin/python3 and sends JSON lines on stdin. "call" runs a module function on a thread of its own and
# answers "result" (str() of the value, or null for None) or "error". Java objects among the arguments become
# proxies whose method calls go to Java as "invoke" and wait for "reply" or "fail".
import base64
import importlib
import ipaddress
import itertools
import json
import os
import queue
import socket
import sys
import threading
import traceback

protocol = sys.stdout
sys.stdout = sys.stderr  # print() in the modules must not reach the protocol
sys.path.insert(0, os.environ["CHAQUOPY_PYTHON_PATH"])
send_lock = threading.Lock()
waiting = {}  # invoke id -> queue for its reply
invoke_ids = itertools.count(1)
current = threading.local()  # the id of the call a thread serves, on call threads only


def send(message):
    line = json.dumps(message) + "\n"
    with send_lock:
        protocol.write(line)
        protocol.flush()


class JavaException(Exception):
    """A Java exception thrown by a method called through a proxy; str() is Java's toString()."""


class JavaObject:
    def __init__(self, handle):
        self._handle = handle

    def __getattr__(self, name):
        if name.startswith("_"):
            raise AttributeError(name)
        return lambda *args: self._invoke(name, args)

    def _invoke(self, name, args):
        invoke_id = next(invoke_ids)
        box = waiting[invoke_id] = queue.SimpleQueue()
        message = {"op": "invoke", "id": invoke_id, "obj": self._handle, "name": name,
                   "args": [encode(arg) for arg in args]}
        if getattr(current, "call", None) is not None:
            message["call"] = current.call
        send(message)
        reply = box.get()
        if reply["op"] == "fail":
            raise JavaException(reply["message"])
        return decode(reply["value"])

    def __del__(self):
        try:
            send({"op": "release", "obj": self._handle})
        except Exception:
            pass


def encode(value):
    if isinstance(value, (bytes, bytearray)):
        return {"$bytes": base64.b64encode(value).decode()}
    if isinstance(value, JavaObject):
        return {"$obj": value._handle}
    return value


def decode(value):
    if isinstance(value, dict):
        return base64.b64decode(value["$bytes"]) if "$bytes" in value else JavaObject(value["$obj"])
    return value


def run(message):
    current.call = message["id"]
    try:
        function = getattr(importlib.import_module(message["module"]), message["fn"])
        result = function(*[decode(arg) for arg in message["args"]])
        send({"op": "result", "id": message["id"], "value": None if result is None else str(result)})
    except BaseException as error:
        send({"op": "error", "id": message["id"],
              "message": traceback.format_exception_only(type(error), error)[-1].strip(),
              "trace": [[frame.filename, frame.lineno, frame.name]
                        for frame in traceback.extract_tb(error.__traceback__)[1:]]})


def resolve_from(path):
    # Listed hosts resolve to their address in the JVM's hosts file; other names fail, as in the JVM.
    hosts = {}
    with open(path) as lines:
        for line in lines:
            fields = line.split("#")[0].split()
            for name in fields[1:]:
                hosts.setdefault(name.lower(), fields[0])
    lookup = socket.getaddrinfo

    def getaddrinfo(host, *args, **kwargs):
        if isinstance(host, bytes):
            host = host.decode()
        if host is not None:
            try:
                ipaddress.ip_address(host)
            except ValueError:
                address = hosts.get(host.lower().rstrip("."))
                if address is None:
                    raise socket.gaierror(socket.EAI_NONAME, "Name or service not known")
                host = address
        return lookup(host, *args, **kwargs)

    socket.getaddrinfo = getaddrinfo


if os.environ.get("CHAQUOPY_HOSTS_FILE"):
    resolve_from(os.environ["CHAQUOPY_HOSTS_FILE"])

for line in sys.stdin.buffer:
    message = json.loads(line)
    if message["op"] == "call":
        threading.Thread(target=run, args=(message,), daemon=True).start()
    else:
        waiting.pop(message["id"]).put(message)
# Java closed the pipe: the JVM is gone.
os._exit(0)
