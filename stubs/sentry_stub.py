#!/usr/bin/env python3
"""Stand-in for Sentry's ingest endpoint, for trying SVD's crash reports on this machine.

It takes the Sentry SDK's envelopes (POST /api/<project>/envelope/, plain or gzip-encoded) and
prints one line per event: level, exception type and message, and the event's tags.
Start: python3 stubs/sentry_stub.py [port]   (default 8767; DSN http://key@127.0.0.1:8767/1)
"""
import gzip
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


def items(body):
    """Yields (item header, payload) pairs of an envelope; its first line is the envelope's header."""
    pos = body.find(b"\n") + 1
    while 0 < pos < len(body):
        end = body.find(b"\n", pos)
        end = len(body) if end < 0 else end
        line, pos = body[pos:end], end + 1
        if not line.strip():
            continue
        header = json.loads(line)
        length = header.get("length")
        if length is None:
            end = body.find(b"\n", pos)
            end = len(body) if end < 0 else end
        else:
            end = pos + length
        yield header, body[pos:end]
        pos = end + 1


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.headers.get("Content-Encoding") == "gzip":
            body = gzip.decompress(body)
        for header, payload in items(body):
            if header.get("type") == "event":
                event = json.loads(payload)
                exception = ((event.get("exception") or {}).get("values") or [{}])[-1]
                print(f"{event.get('level', 'error')} {exception.get('type')}: {str(exception.get('value')).replace(chr(10), ' ')} "
                      f"tags={json.dumps(event.get('tags') or {}, sort_keys=True)}", flush=True)
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(b"{}")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8767), Handler).serve_forever()
