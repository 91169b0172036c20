#!/usr/bin/env python3
"""Stand-in for the SMS gateway https://www.sms-gateway.example (the real one can't be had).

GET /ws/sendValidMessage?appKey=..&phone=.. answers {"code":200,"serial_number":".."} for an 11-digit
mainland mobile number and a given appKey, else {"code":400,"serial_number":""}; other paths 404.
The would-be SMS (phone, code, serial) is printed instead of sent.
Usage: python3 sms_gateway.py [port]   (or SMS_GATEWAY_PORT; default 443, on 127.0.0.1), serving TLS with the
certificate and key in SMS_GATEWAY_CERT and SMS_GATEWAY_KEY (servers.sh makes them).
"""
import json, os, random, re, ssl, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/ws/sendValidMessage":
            return self.send_error(404)
        q = parse_qs(url.query)
        phone, key = q.get("phone", [""])[0], q.get("appKey", [""])[0]
        if key and re.fullmatch(r"1\d{10}", phone):
            serial, code = uuid.uuid4().hex, "%06d" % random.SystemRandom().randrange(1000000)
            print("SMS to %s: code %s serial %s" % (phone, code, serial), flush=True)
            body = {"code": 200, "serial_number": serial}
        else:
            body = {"code": 400, "serial_number": ""}
        data = json.dumps(body, separators=(",", ":")).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("SMS_GATEWAY_PORT", 443))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(os.environ["SMS_GATEWAY_CERT"], os.environ["SMS_GATEWAY_KEY"])
    server.socket = tls.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
