#!/usr/bin/env python3
"""Stand-in for the report server, for tests and local tries (Python 3 standard library only).

    python3 stubs/server.py --uid 123 --secret s3cret --dir /tmp/reports [--port 0]

Listens on 127.0.0.1 and prints "listening on PORT" once it does.
POST: the Authorization header must be "Basic " + URL-safe base64 of
uid + md5(uid + md5(secret)) (hex), as DataCache.getUniqueId makes it, else 401;
the body (gunzipped when Content-Encoding is gzip) must be JSON, else 400;
the JSON is appended as one line to reports.jsonl in the folder and the answer is 200.
GET serves the folder's files.
"""
import argparse
import base64
import functools
import gzip
import hashlib
import json
import os
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer


def md5(text):
    return hashlib.md5(text.encode("utf-8")).hexdigest()


class Handler(SimpleHTTPRequestHandler):
    def do_POST(self):
        expected = self.server.uid + md5(self.server.uid + md5(self.server.secret))
        given = self.headers.get("Authorization", "")
        try:
            token = base64.urlsafe_b64decode(given[len("Basic "):]).decode("utf-8")
        except ValueError:
            token = None
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if not given.startswith("Basic ") or token != expected:
            return self.answer(401, {"error": "unauthorized"})
        try:
            if self.headers.get("Content-Encoding") == "gzip":
                body = gzip.decompress(body)
            report = json.loads(body.decode("utf-8"))
        except (OSError, ValueError):
            return self.answer(400, {"error": "bad report"})
        with open(os.path.join(self.directory, "reports.jsonl"), "a", encoding="utf-8") as out:
            out.write(json.dumps(report) + "\n")
        self.answer(200, {"code": 0})

    def answer(self, status, payload):
        data = json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--uid", required=True)
    parser.add_argument("--secret", required=True)
    parser.add_argument("--dir", required=True)
    parser.add_argument("--port", type=int, default=0)
    args = parser.parse_args()
    os.makedirs(args.dir, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), functools.partial(Handler, directory=args.dir))
    server.uid, server.secret = args.uid, args.secret
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
