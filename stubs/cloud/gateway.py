#!/usr/bin/python3
"""Stand-in of the cloud's device gateway and certificate service, for runs and tests here.

Plain HTTP on 127.0.0.1:18080. Answers the calls of cloud/CloudDeviceApiClient
(/api/devices/{serial}/...) and of mqtt/DeviceCertificateService (POST /api/devices/certs/renew,
a PEM CSR signed with `openssl` by a CA made at the first start: ca.pem, ca-key.pem in the state
directory). Every call needs X-Gateway-Secret equal to --secret and X-Device-Serial equal to the
device in the path (the CSR's CN for renew). State lives in <state-dir>/state.json.

Controls for a run or test (no secret needed):
  GET  /stub/state                    the whole state (reports received, ownership, diagram, ...)
  POST /stub/claim   {code, account}  redeem a claim code: the device belongs to that account
  POST /stub/release {code}           redeem a claim code to release the device
  POST /stub/cert-days {days}         validity of the certificates issued from now on
"""
import argparse
import base64
import datetime
import json
import os
import re
import secrets
import subprocess
import tempfile
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CLAIM_CODE_TTL = datetime.timedelta(minutes=15)
KEEP_REPORTS = 100

args = None
lock = threading.Lock()
state = {"certDays": 365, "devices": {}}


def now():
    return datetime.datetime.now(datetime.timezone.utc).replace(microsecond=0)


def iso(t):
    return t.isoformat().replace("+00:00", "Z")


def save():
    path = os.path.join(args.state_dir, "state.json")
    with open(path + ".tmp", "w") as f:
        json.dump(state, f, indent=1)
    os.replace(path + ".tmp", path)


def device(serial):
    return state["devices"].setdefault(serial, {
        "owner": None, "claimCodes": {}, "synoptic": None, "lastRevision": 0,
        "telemetry": [], "connectedDevices": None, "name": None, "healthchecks": [], "certificates": []})


def remember(d, key, item):
    d[key] = (d[key] + [item])[-KEEP_REPORTS:]


def openssl(*cmd):
    return subprocess.run(["openssl", *cmd], check=True, capture_output=True, text=True).stdout


def make_ca():
    ca = os.path.join(args.state_dir, "ca.pem")
    if not os.path.exists(ca):
        openssl("req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes", "-days", "3650",
                "-subj", "/CN=LORLEVIK stand-in device CA", "-keyout", os.path.join(args.state_dir, "ca-key.pem"),
                "-out", ca)


def pem_to_b64der(pem):
    return "".join(l for l in pem.strip().splitlines() if not l.startswith("-----"))


def sign_csr(csr_pem, serial, days):
    """Checks the CSR's signature and CN, then signs it as a client certificate; returns its PEM."""
    with tempfile.TemporaryDirectory() as tmp:
        csr, ext = os.path.join(tmp, "req.pem"), os.path.join(tmp, "ext.cnf")
        with open(csr, "w") as f:
            f.write(csr_pem)
        with open(ext, "w") as f:
            f.write("basicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature\nextendedKeyUsage=clientAuth\n")
        try:
            subject = openssl("req", "-in", csr, "-verify", "-noout", "-subject", "-nameopt", "RFC2253")
        except subprocess.CalledProcessError:
            raise ValueError("invalid CSR")
        if subject.strip() != "subject=CN=" + serial:
            raise ValueError("CSR subject %s is not CN=%s" % (subject.strip(), serial))
        return openssl("x509", "-req", "-in", csr, "-CA", os.path.join(args.state_dir, "ca.pem"),
                       "-CAkey", os.path.join(args.state_dir, "ca-key.pem"), "-set_serial",
                       str(secrets.randbits(64)), "-days", str(days), "-sha256", "-extfile", ext)


def tge_days(date):
    dates = [date] if date else [now().date() + datetime.timedelta(days=i) for i in (0, 1)]
    return {"days": [{"deliveryDate": d.isoformat(), "hours": [
        {"hour": h, "period": "%02d:00-%02d:00" % (h, h + 1), "price": p}
        for h, p in enumerate(args.prices)]} for d in dates]}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, status, body=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Length", str(len(data)))
        if body is not None:
            self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n).decode() if n else ""

    def json_body(self):
        text = self.body()
        return json.loads(text) if text else {}

    def authorized(self, serial):
        if self.headers.get("X-Gateway-Secret") != args.secret:
            self.reply(401, {"error": "bad gateway secret"})
            return False
        if self.headers.get("X-Device-Serial") != serial:
            self.reply(403, {"error": "X-Device-Serial does not match the device"})
            return False
        return True

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")

    def do_DELETE(self):
        self.handle_any("DELETE")

    def handle_any(self, method):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        try:
            with lock:
                if url.path.startswith("/stub/"):
                    return self.control(method, url.path)
                if method == "POST" and url.path == "/api/devices/certs/renew":
                    return self.renew()
                m = re.fullmatch(r"/api/devices/([A-Za-z0-9_-]+)/([a-z-]+)", url.path)
                if not m:
                    return self.reply(404, {"error": "no such path"})
                serial, what = m.groups()
                if self.authorized(serial):
                    self.device_call(method, what, device(serial), query)
        except (ValueError, KeyError, TypeError) as e:
            self.reply(400, {"error": str(e)})

    def device_call(self, method, what, d, query):
        call = (method, what)
        if call == ("GET", "ownership"):
            return self.reply(200, {"claimed": d["owner"] is not None})
        if call == ("POST", "claim-code"):
            d["claimCodes"] = {c: e for c, e in d["claimCodes"].items() if e >= iso(now())}
            code = secrets.token_hex(4).upper()
            expires = now() + CLAIM_CODE_TTL
            d["claimCodes"][code] = iso(expires)
            save()
            return self.reply(200, {"code": code, "expiresAt": iso(expires)})
        if call == ("POST", "healthcheck"):
            remember(d, "healthchecks", self.json_body())
        elif call == ("PUT", "connected-devices"):
            d["connectedDevices"] = self.json_body()["devices"]
        elif call == ("PUT", "name"):
            d["name"] = self.json_body()["name"]
        elif call == ("POST", "telemetry"):
            payload = self.json_body()
            saved = now()
            remember(d, "telemetry", {"receivedAt": iso(saved), "payload": payload})
            save()
            measured = datetime.datetime.fromtimestamp(payload["ts"], datetime.timezone.utc)
            return self.reply(200, {"id": str(uuid.uuid4()), "measuredAt": iso(measured), "savedAt": iso(saved)})
        elif call == ("GET", "tge-prices"):
            date = query.get("date", [None])[0]
            return self.reply(200, tge_days(datetime.date.fromisoformat(date) if date else None))
        elif what == "synoptic-diagram":
            return self.synoptic(method, d, query)
        else:
            return self.reply(404, {"error": "no such call"})
        save()
        self.reply(204)

    def synoptic(self, method, d, query):
        current = d["synoptic"]
        if method == "GET":
            return self.reply(200, current) if current else self.reply(404, {"error": "no diagram"})
        if method == "PUT":
            body = self.json_body()
            base, diagram = int(body["baseRevision"]), body["diagram"]
        elif method == "DELETE":
            base, diagram = int(query["baseRevision"][0]), None
        else:
            return self.reply(405, {"error": "method not allowed"})
        have = current["revision"] if current else 0
        if base != have:
            return self.reply(409, {"currentRevision": have})
        if diagram is None:
            d["synoptic"] = None
            save()
            return self.reply(204) if current else self.reply(404, {"error": "no diagram"})
        d["lastRevision"] += 1
        d["synoptic"] = {"diagram": diagram, "revision": d["lastRevision"]}
        save()
        self.reply(200, d["synoptic"])

    def renew(self):
        serial = self.headers.get("X-Device-Serial") or ""
        if not self.authorized(serial):
            return
        cert_pem = sign_csr(self.body(), serial, state["certDays"])
        with open(os.path.join(args.state_dir, "ca.pem")) as f:
            ca = pem_to_b64der(f.read())
        end = openssl_enddate(cert_pem)
        remember(device(serial), "certificates", {"issuedAt": iso(now()), "notAfter": end})
        save()
        self.reply(200, {"certificate": pem_to_b64der(cert_pem), "issuingCa": ca, "caChain": [ca]})

    def control(self, method, path):
        if (method, path) == ("GET", "/stub/state"):
            return self.reply(200, state)
        if method != "POST":
            return self.reply(405, {"error": "method not allowed"})
        body = self.json_body()
        if path == "/stub/cert-days":
            state["certDays"] = int(body["days"])
            save()
            return self.reply(200, {"certDays": state["certDays"]})
        if path not in ("/stub/claim", "/stub/release"):
            return self.reply(404, {"error": "no such path"})
        code = str(body.get("code", "")).strip().upper()
        for serial, d in state["devices"].items():
            expires = d["claimCodes"].pop(code, None)
            if expires is None:
                continue
            if expires < iso(now()):
                save()
                return self.reply(410, {"error": "claim code expired"})
            d["owner"] = str(body.get("account") or "installer") if path == "/stub/claim" else None
            save()
            return self.reply(200, {"serial": serial, "owner": d["owner"]})
        self.reply(404, {"error": "unknown claim code"})

    def log_message(self, fmt, *a):
        print("%s %s" % (iso(now()), fmt % a), flush=True)


def openssl_enddate(cert_pem):
    with tempfile.NamedTemporaryFile("w", suffix=".pem") as f:
        f.write(cert_pem)
        f.flush()
        return openssl("x509", "-in", f.name, "-noout", "-enddate").strip().split("=", 1)[1]


def main():
    global args, state
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=18080)
    p.add_argument("--secret", default="stub-gateway-secret")
    p.add_argument("--state-dir", default="/tmp/lorlevik-stubs/cloud")
    p.add_argument("--prices", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "tge-prices.json"),
                   help="JSON file with the 24 hourly prices (PLN/MWh) served for every delivery day")
    args = p.parse_args()
    with open(args.prices) as f:
        args.prices = json.load(f)["hourly"]
    os.makedirs(args.state_dir, exist_ok=True)
    make_ca()
    path = os.path.join(args.state_dir, "state.json")
    if os.path.exists(path):
        with open(path) as f:
            state = json.load(f)
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
