#!/usr/bin/env python3
"""Stand-in of the events server that the app talks to; the real one can't be had here.

It serves, on 127.0.0.1, only what the app calls: the scanning page, the about, update and
notification APIs and the release's file, from events.json, which it reads on every request.
Start: python3 stubs/events_server.py [port]    (port 8080 by default)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

HERE = Path(__file__).parent

PAGE = """<!DOCTYPE html>
<html><body>
<button onclick="Android.scanQRCode()">Scan QR code</button>
<button onclick="Android.openChangeServerDialog()">Settings</button>
<button onclick="Android.openAboutDialog()">About</button>
<p id="scanned"></p>
<script>
function onQRCodeScanned(text) { document.getElementById("scanned").textContent = "Scanned: " + text; }
</script>
</body></html>
"""


class Handler(BaseHTTPRequestHandler):
    def do_HEAD(self):
        self.answer(send_body=False)

    def do_GET(self):
        self.answer(send_body=True)

    def answer(self, send_body):
        data = json.loads((HERE / "events.json").read_text())
        url = urlsplit(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        release = data["release"]
        kind = "application/json"
        if url.path == "/":
            body, kind = b"", "text/plain"
        elif url.path == "/organizers/scanApp/index.php":
            body, kind = PAGE.encode(), "text/html"
        elif url.path == "/api/appAbout.php":
            body = self.json(ok=True, **data["about"])
        elif url.path == "/api/appUpdates.php" and query.get("action") == "success":
            if query.get("versionCode") == str(release["versionCode"]):
                body = self.json(show=True, **data["success"])
            else:
                body = self.json(show=False)
        elif url.path == "/api/appUpdates.php":
            body = self.json(ok=True, versionCode=release["versionCode"], versionName=release["versionName"],
                             changelog=release["changelog"], mandatory=release["mandatory"],
                             apkUrl=f"http://{self.headers['Host']}{release['file']}")
        elif url.path == "/api/notify.php":
            last_id = int(query.get("last_id", "0"))
            new = [n for n in data["notifications"] if n["id"] > last_id]
            body = self.json(status="new_notification", **new[0]) if new else self.json(status="none")
        elif url.path == release["file"]:
            body, kind = (HERE / Path(release["file"]).name).read_bytes(), "application/vnd.android.package-archive"
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if send_body:
            self.wfile.write(body)

    @staticmethod
    def json(**fields):
        return json.dumps(fields).encode()


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"events server stand-in on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
