#!/usr/bin/env python3
"""Stand-in for the platform's file server: not the real one, just enough for this service to run.

python3 stubs/file_server.py PORT FOLDER
Binds 127.0.0.1:PORT (0 picks a free port; the port is printed). GET /<name> sends FOLDER/<name>
(404 when absent); PUT /<name> stores the request body as FOLDER/<name>.
"""
import os
import sys
from http.server import HTTPServer, BaseHTTPRequestHandler
from urllib.parse import unquote


class Handler(BaseHTTPRequestHandler):
    def target(self):
        return os.path.join(FOLDER, os.path.basename(unquote(self.path)))

    def do_GET(self):
        path = self.target()
        if not os.path.isfile(path):
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Length", str(os.path.getsize(path)))
        self.end_headers()
        with open(path, "rb") as f:
            while chunk := f.read(1 << 16):
                self.wfile.write(chunk)

    def do_PUT(self):
        length = int(self.headers.get("Content-Length", 0))
        with open(self.target(), "wb") as f:
            f.write(self.rfile.read(length))
        self.send_response(201)
        self.send_header("Content-Length", "0")
        self.end_headers()


if __name__ == "__main__":
    FOLDER = sys.argv[2]
    os.makedirs(FOLDER, exist_ok=True)
    server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"serving {FOLDER} on port {server.server_port}", flush=True)
    server.serve_forever()
