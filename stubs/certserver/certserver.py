#!/usr/bin/env python3
"""Stand-in for the Orbit OS release server (listing, downloads, installer updates, statistics).

    python3 certserver.py PORT FOLDER

Listens on 127.0.0.1:PORT and answers from FOLDER; every address it hands out points back at
itself. Point the installer at it with
    ORBIT_SETUP_SERVER=http://127.0.0.1:PORT/public/v1/community

  GET  /public/v1/community/releases?architecture=A   the FOLDER's orbit-os-installer-A-<version>.run
                                                      and <version>_esp32s3_installer.bin files
  GET  /public/v1/installer/latest                    the newest build in FOLDER/installer, named
                                                      orbit-os-installer-<version>-<os>-<arch>.<format>
  GET  /files/<name>, /files/installer/<name>         the files themselves (Range requests: 206)
  POST /public/v1/community/installs/events           {"install_id": ..., "events": [...]}: one line
                                                      in FOLDER/events.jsonl; anything else 400
  POST /public/v1/community/installs/<id>/report      the text, as FOLDER/report-<id>.txt
"""
import datetime
import hashlib
import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

RELEASE = re.compile(r"orbit-os-installer-(arm64|armv7|armv6)-([0-9][0-9.]*[0-9])\.run")
ESP_RELEASE = re.compile(r"([0-9][0-9.]*[0-9])_(esp32s3)_installer\.bin")
INSTALLER = re.compile(r"orbit-os-installer-([0-9][0-9.]*[0-9])-(linux|windows)-(x64|arm64)\.(tar\.gz|deb|rpm|msi)")
COMMUNITY = "/public/v1/community"
lock = threading.Lock()


def version_key(version):
    parts = [int(p) if p.isdigit() else -1 for p in version.split(".")]
    return parts + [0] * (8 - len(parts))


def sha256(path):
    h = hashlib.sha256()
    with open(path, "rb") as f:
        for chunk in iter(lambda: f.read(1 << 16), b""):
            h.update(chunk)
    return h.hexdigest()


class Handler(BaseHTTPRequestHandler):
    folder = "."

    def base(self):
        return "http://127.0.0.1:%d" % self.server.server_address[1]

    def send(self, status, body, kind="application/json"):
        data = body.encode() if isinstance(body, str) else body
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == COMMUNITY + "/releases":
            arch = parse_qs(url.query).get("architecture", [""])[0]
            self.send(200, json.dumps({"releases": self.releases(arch)}))
        elif url.path == "/public/v1/installer/latest":
            self.send(200, json.dumps(self.installers()))
        elif url.path.startswith("/files/"):
            self.download(unquote(url.path[len("/files/"):]))
        else:
            self.send(404, "not found", "text/plain")

    def releases(self, arch):
        rows = []
        for name in sorted(os.listdir(self.folder)):
            m, e = RELEASE.fullmatch(name), ESP_RELEASE.fullmatch(name)
            found = (m.group(1), m.group(2)) if m else (e.group(2), e.group(1)) if e else None
            if not found or found[0] != arch:
                continue
            path = os.path.join(self.folder, name)
            rows.append({
                "version": found[1], "architecture": arch,
                "download_url": self.base() + "/files/" + name,
                "sha256": sha256(path), "size_bytes": os.path.getsize(path),
                "released_at": datetime.datetime.fromtimestamp(
                    os.path.getmtime(path), datetime.timezone.utc).isoformat(),
                "notes": "", "latest": False})
        rows.sort(key=lambda r: version_key(r["version"]), reverse=True)
        if rows:
            rows[0]["latest"] = True
        return rows

    def installers(self):
        folder = os.path.join(self.folder, "installer")
        builds = [(INSTALLER.fullmatch(n), n) for n in sorted(os.listdir(folder))] if os.path.isdir(folder) else []
        builds = [(m, n) for m, n in builds if m]
        if not builds:
            return {"version": "", "files": []}
        newest = max((m.group(1) for m, _ in builds), key=version_key)
        files = [{"os": m.group(2), "arch": m.group(3), "format": m.group(4),
                  "download_url": self.base() + "/files/installer/" + n, "file_name": n,
                  "sha256": sha256(os.path.join(folder, n)),
                  "size_bytes": os.path.getsize(os.path.join(folder, n))}
                 for m, n in builds if m.group(1) == newest]
        return {"version": newest, "files": files}

    def download(self, name):
        parts = name.split("/")
        if any(p in ("", ".", "..") for p in parts) or len(parts) > 2 or (len(parts) == 2 and parts[0] != "installer"):
            return self.send(404, "not found", "text/plain")
        path = os.path.join(self.folder, *parts)
        if not os.path.isfile(path):
            return self.send(404, "not found", "text/plain")
        with open(path, "rb") as f:
            data = f.read()
        m = re.fullmatch(r"bytes=(\d+)-", self.headers.get("Range", ""))
        if not m:
            return self.send(200, data, "application/octet-stream")
        start = int(m.group(1))
        if start >= len(data):
            return self.send(416, "", "text/plain")
        self.send_response(206)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Range", "bytes %d-%d/%d" % (start, len(data) - 1, len(data)))
        self.send_header("Content-Length", str(len(data) - start))
        self.end_headers()
        self.wfile.write(data[start:])

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", "0")))
        path = urlparse(self.path).path
        report = re.fullmatch(COMMUNITY + r"/installs/([0-9A-Za-z-]{1,64})/report", path)
        if path == COMMUNITY + "/installs/events":
            try:
                doc = json.loads(body)
            except ValueError:
                return self.send(400, "the body is not JSON", "text/plain")
            if not isinstance(doc, dict) or not isinstance(doc.get("install_id"), str) or not doc["install_id"]:
                return self.send(400, "install_id is missing", "text/plain")
            if not isinstance(doc.get("events"), list) or not doc["events"]:
                return self.send(400, "events must be a non-empty array", "text/plain")
            with lock, open(os.path.join(self.folder, "events.jsonl"), "a") as f:
                f.write(json.dumps(doc) + "\n")
            self.send(200, "{}")
        elif report:
            with open(os.path.join(self.folder, "report-%s.txt" % report.group(1)), "wb") as f:
                f.write(body)
            self.send(200, "{}")
        else:
            self.send(404, "not found", "text/plain")

    def log_message(self, fmt, *args):
        sys.stderr.write("certserver: " + fmt % args + "\n")


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    Handler.folder = sys.argv[2]
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("serving %s on http://127.0.0.1:%d%s" % (sys.argv[2], server.server_address[1], COMMUNITY), flush=True)
    server.serve_forever()
