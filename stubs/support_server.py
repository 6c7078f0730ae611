#!/usr/bin/env python3
"""Stand-in for the Harbor Broadband support server, which can't be had here.

    python3 stubs/support_server.py CODE [CODE ...]

Each six-digit CODE opens one support session, as an agent would. The stub serves HTTPS on
127.0.0.1:443 for support.harbor-broadband.example with a self-signed key that keytool makes when
it is missing, and prints one line for each pairing, frame and end. Settings (environment):
SUPPORT_KEYSTORE, the PKCS12 key file (default target/support-key.p12, password harbor-stub);
SUPPORT_FRAMES, the folder where each session's latest frame is kept as SESSION.jpg for the agent
(default target/frames); SUPPORT_ICE, the ICE server list as JSON.
"""
import json
import os
import secrets
import ssl
import subprocess
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, HTTPServer

HOST = "support.harbor-broadband.example"
KEYSTORE = os.environ.get("SUPPORT_KEYSTORE", "target/support-key.p12")
PASSWORD = "harbor-stub"
FRAMES = os.environ.get("SUPPORT_FRAMES", "target/frames")
ICE = json.loads(os.environ.get("SUPPORT_ICE", '[{"urls": "stun:%s:3478"}]' % HOST))

open_codes = set(sys.argv[1:])
sessions = {}  # session id -> {"token": ..., "ended": ...}


def log(line):
    print(line, flush=True)


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def session(self, session_id, token):
        """The open session with this id and token, or None."""
        session = sessions.get(session_id)
        if session and not session["ended"] and session["token"] == token:
            return session
        return None

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path == "/api/device/frame":
            return self.frame(body)
        try:
            request = json.loads(body)
        except ValueError:
            return self.reply(400, {"error": "The request could not be read."})
        if self.path == "/api/pair":
            self.pair(request.get("code"))
        elif self.path == "/api/device/end":
            self.end(request.get("sessionId"), request.get("deviceToken"))
        else:
            self.reply(404, {"error": "Unknown address."})

    def pair(self, code):
        if not code:
            return self.reply(400, {"error": "Enter the 6-digit code from your support agent."})
        if code not in open_codes:
            return self.reply(404, {"error": "This code is not valid or was already used. Ask your support agent for a new code."})
        open_codes.remove(code)
        session_id = secrets.token_hex(8)
        token = secrets.token_urlsafe(24)
        sessions[session_id] = {"token": token, "ended": False}
        log("paired code %s: session %s" % (code, session_id))
        self.reply(200, {"sessionId": session_id, "deviceToken": token, "iceServers": ICE})

    def end(self, session_id, token):
        session = self.session(session_id, token)
        if not session:
            return self.reply(403, {"error": "This session can't be ended with this token."})
        session["ended"] = True
        log("ended session %s" % session_id)
        self.reply(200, {})

    def frame(self, jpeg):
        session_id = self.headers.get("X-Session-Id")
        if not self.session(session_id, self.headers.get("X-Device-Token")):
            return self.reply(403, {"error": "No open session for this frame."})
        os.makedirs(FRAMES, exist_ok=True)
        path = os.path.join(FRAMES, session_id + ".jpg")
        with open(path + ".part", "wb") as out:
            out.write(jpeg)
        os.replace(path + ".part", path)
        log("frame for session %s: %d bytes in %s" % (session_id, len(jpeg), path))
        self.reply(200, {})

    def log_message(self, format, *args):
        pass


def tls_context():
    if not os.path.exists(KEYSTORE):
        os.makedirs(os.path.dirname(KEYSTORE) or ".", exist_ok=True)
        subprocess.run(["keytool", "-genkeypair", "-keystore", KEYSTORE, "-storetype", "PKCS12",
                        "-storepass", PASSWORD, "-alias", "support", "-keyalg", "RSA", "-validity", "3650",
                        "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST], check=True, capture_output=True)
    pem = subprocess.run(["openssl", "pkcs12", "-in", KEYSTORE, "-nodes", "-passin", "pass:" + PASSWORD],
                         check=True, capture_output=True).stdout
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    with tempfile.NamedTemporaryFile() as file:
        file.write(pem)
        file.flush()
        context.load_cert_chain(file.name)
    return context


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", 443), Handler)
    server.socket = tls_context().wrap_socket(server.socket, server_side=True)
    log("listening on https://%s (127.0.0.1:443) with codes %s" % (HOST, " ".join(sorted(open_codes))))
    server.serve_forever()
