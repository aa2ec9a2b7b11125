#!/usr/bin/env python3
"""Stand-in for the relay devices on the phone's Wi-Fi (a plain stand-in, not their firmware).

Each --device ID,IP,NAME,SOCKETS[,HW] answers the app's UDP JSON on IP:8081 (and broadcasts to
10.77.0.255:8081) and HTTP POST /update on IP:80. HW letters: t temp, h humidity, l light,
d motion, i IR receiver, p display. State is kept in memory and every reply is computed from it.
After an OTA pull the device downloads the file from the cloud stand-in and reports the result
to the cloud's /internal/ota-result. Runs inside the relebot-lan namespace (see stubs/net.sh).
"""
import argparse, base64, contextlib, copy, hashlib, http.server, json, math, select, socket, ssl
import threading, time, urllib.parse, urllib.request, zlib
from datetime import datetime, timedelta, timezone

PORT, BCAST, PROT = 8081, "10.77.0.255", "1.6.1"
CLOUD = "https://app-server.example"
PART_BYTES = 700           # RRR replies longer than this are sent as p/ps parts
AR_PAGE = 60               # archive values per reply; more/nx tell the app to page
W = 5                      # socket slots kept for every per-socket array (rc may be 1..5)
MAX_IMAGE = 1_044_464      # bytes free for an OTA image
FLAG_KEYS = "te ve se tx vx sx or rr de dx rx ox rg tg vg sg dg cm sc".split()
RULE_KEYS = [p + s for p in "tvs" for s in ("u", "v", "a", "gi", "u2", "v2", "a2", "gi2")] + ["dv"]
SOCK_KEYS = ["roz", "mc"] + FLAG_KEYS + RULE_KEYS
MATRIX_KEYS = ["cg", "ca", "ce", "tct"]                 # 3 contacts x sockets
CONTACT_KEYS = ["cu", "cp", "cmo", "cx"]                 # one value per contact (3)
ACT_KEYS = [a + "_" + t for a in ("pod", "msg", "sir") for t in "somthl"] + ["pod_c", "msg_c", "sir_c"]
FLG_BLOCK = FLAG_KEYS + MATRIX_KEYS + CONTACT_KEYS


class Refuse(Exception):
    def __init__(self, code, **extra):
        super().__init__(code)
        self.reply = {"error": code, **extra}


def norm(v):  # numbers relayed through Gson may arrive as 1.0
    if isinstance(v, float) and v.is_integer():
        return int(v)
    if isinstance(v, list):
        return [norm(x) for x in v]
    if isinstance(v, dict):
        return {k: norm(x) for k, x in v.items()}
    return v


def dumps(o):
    return json.dumps(o, ensure_ascii=False, separators=(",", ":"))


def hhmm_to_min(v):
    return v if v < 60 else (v // 100) * 60 + v % 100


def valid_hhmm(v):
    return isinstance(v, int) and (0 <= v < 60 or (v // 100 <= 23 and v % 100 <= 59))


def vkey(v):
    return [int(x) if x.isdigit() else 0 for x in str(v).split(".")]


def vcmp(a, b):
    a, b = vkey(a), vkey(b)
    n = max(len(a), len(b))
    a, b = a + [0] * (n - len(a)), b + [0] * (n - len(b))
    return (a > b) - (a < b)


def image_version(data):
    i = data.find(b"RELEBOT-FW ")
    return data[i + 11:data.find(b"\n", i)].decode(errors="replace") if i >= 0 else None


class Device:
    def __init__(self, spec, cafile):
        f = spec.split(",")
        self.id, self.ip, self.factory_name, self.sockets = f[0], f[1], f[2], int(f[3])
        self.hw = f[4] if len(f) > 4 else "th"
        self.cafile, self.lock, self.sock = cafile, threading.RLock(), None
        self.ver, self.boot, self.reset_reason = "1.2.0", time.time(), "power_on"
        self.clock, self.msq, self.ir_reads, self.armed_until, self.job = None, 0, 0, 0.0, None
        self.k = sum(map(ord, self.id)) % 7            # per-device offset for sensor curves
        self.factory_reset()
        self.errs = [self.err_entry(5)] if "l" in self.hw else [self.err_entry(1), self.err_entry(10)]

    # ---- state --------------------------------------------------------------------------
    def factory_reset(self):
        s = {k: [0] * W for k in SOCK_KEYS}
        s.update({k: [[0] * W for _ in range(3)] for k in MATRIX_KEYS})
        s["ca"] = [[1] * W for _ in range(3)]
        s.update({k: [0] * 3 for k in CONTACT_KEYS})
        s.update({k: [1 if k.startswith("pod") else 0] * (3 if k.endswith("_c") else 5) for k in ACT_KEYS})
        hw = {"hw_" + c: int(c in self.hw) for c in "thldip"}
        cfg_d = {"at": 1, "name": self.factory_name, "port": PORT, "uid": "", "max_u": 0, "ms": 0,
                 "du": hw["hw_d"], "tdd": 5, "dv": 0, "mu": 1, "gu": 0, "apn": "", "tu_use": hw["hw_t"],
                 "ted": 0, "vu_use": hw["hw_h"], "su_use": hw["hw_l"], "iu": hw["hw_i"], **hw,
                 "rc": self.sockets, "tz": 180}
        self.st = {"s": s, "cfg_d": cfg_d, "rn": [""] * 5, "cn": [""] * 3, "ir": {},
                   "cfg_c": {"ssid": "HomeNet", "pw": "homenet-pass", "ip": "", "dns": ""},
                   "cfg_a": {"ssid": self.factory_name, "pw": "12345678", "ip": ""},
                   "per": [[] for _ in range(W)], "sgl": [None] * W}

    name = property(lambda self: self.st["cfg_d"]["name"])
    rc = property(lambda self: self.st["cfg_d"]["rc"])

    def now(self):  # device time (UTC epoch), local struct
        t = time.time() + (self.clock or 0)
        return t, datetime.fromtimestamp(t, timezone.utc) + timedelta(minutes=self.st["cfg_d"]["tz"])

    def dtm(self):
        return self.now()[1].strftime("%Y-%m-%d %H:%M:%S")

    def err_entry(self, code):
        lt = self.now()[1]
        return {"code": code, "d": lt.weekday(), "h": lt.hour, "m": lt.minute}

    def sensor(self, kind, t):
        day = 2 * math.pi * ((t / 86400) % 1)
        year = 2 * math.pi * ((t / 86400 / 365.25) % 1)
        if kind == "t" and "t" in self.hw:
            return round(19 + self.k * 0.5 + 3 * math.sin(day) + 6 * math.sin(year), 1)
        if kind == "h" and "h" in self.hw:
            return round(45 + self.k + 10 * math.cos(day) - 5 * math.sin(year), 1)
        if kind == "l" and "l" in self.hw:
            return int(max(0.0, 600 * math.sin(day - math.pi / 2) + 50))
        return None

    def contacts(self):
        s, t = self.st["s"], int(time.time())
        raw = sum(((t // (60 * (k + 1))) % 2) << k for k in range(3))
        act = sum((bool(s["cu"][k]) and bool((raw >> k & 1) ^ s["cp"][k])) << k for k in range(3))
        return raw, act

    def live(self):
        t = time.time()
        out = {k: v for k in "thl" if (v := self.sensor(k, t)) is not None}
        raw, act = self.contacts()
        n, s = self.rc, self.st["s"]
        return {**out, "cr": raw, "cs": act, "roz": s["roz"][:n], "mc": s["mc"][:n],
                "dtm": self.dtm(), "tsync": int(self.clock is not None)}

    def view(self, keys):
        n, s, out = self.rc, self.st["s"], {}
        for k in keys:
            v = s[k]
            out[k] = [row[:n] for row in v] if k in MATRIX_KEYS else v[:n] if k in SOCK_KEYS else v
        return out

    # ---- UDP ----------------------------------------------------------------------------
    def handle(self, data, addr, broadcast):
        try:
            req = norm(json.loads(data.decode("utf-8")))
        except (ValueError, UnicodeDecodeError):
            return
        if not isinstance(req, dict):
            return
        msg = req.get("DevMsg", "")
        if broadcast and msg != "MN" and req.get("name") != self.name:
            return
        handler = {"MN": self.mn, "RW": self.rw, "RRR": self.rrr, "WW": self.ww, "OTA": self.ota}.get(msg)
        with self.lock if msg != "RRR" else contextlib.nullcontext():  # RRR locks per block
            try:
                body = handler(req) if handler else self.unknown("unknown_cmd")
            except Refuse as r:
                body = r.reply
            except (TypeError, ValueError, KeyError, AttributeError, IndexError) as e:
                body = {"error": "bad_args", "detail": str(e)}
        reply = {"DevMsg": msg, "name": self.name, "prot_v": PROT}
        if msg in ("RW", "OTA"):
            reply["action"] = req.get("action", "")
        reply.update(body)
        self.send(addr, reply, split=msg == "RRR")

    def send(self, addr, obj, split):
        raw = dumps(obj)
        if not split or len(raw.encode()) <= PART_BYTES:
            self.sock.sendto(raw.encode(), addr)
            return
        head = {k: obj[k] for k in ("DevMsg", "name", "prot_v")}
        parts, cur = [], {}
        for k, v in obj.items():
            if k in head:
                continue
            if cur and len(dumps({**cur, k: v}).encode()) > PART_BYTES - 100:
                parts.append(cur)
                cur = {}
            cur[k] = v
        parts.append(cur)
        with self.lock:
            self.msq = self.msq % 999 + 1
            seq = self.msq
        for i, p in enumerate(parts, 1):
            pkt = {**head, "msq": seq, "p": i, "ps": len(parts), "more": int(i < len(parts)), **p}
            self.sock.sendto(dumps(pkt).encode(), addr)
            time.sleep(0.002)

    def unknown(self, code):
        self.errs = (self.errs + [self.err_entry(6)])[-16:]
        return {"error": code}

    def mn(self, req):
        return {"id": self.id, "rc": self.rc, "ver": self.ver}

    # ---- RW actions ---------------------------------------------------------------------
    def rw(self, req):
        a = req.get("action", "")
        s, n = self.st["s"], self.rc
        if a == "status":
            if req.get("epoch") and self.clock is None:
                self.clock = req["epoch"] - time.time()
            return {**self.live(), **self.view(["te", "ve", "se", "rr", "or", "ce", "cu"]),
                    "rc": n, "tz": self.st["cfg_d"]["tz"], "rn": self.st["rn"], "cn": self.st["cn"]}
        if a == "mv":
            ch = req.get("ch")
            if not isinstance(ch, list) or not ch:
                raise Refuse("empty_ch")
            if any(not isinstance(p, list) or len(p) != 2 for p in ch):
                raise Refuse("need_pair")
            if any(not isinstance(p[0], int) or not 1 <= p[0] <= n for p in ch):
                raise Refuse("bad_pin", rc=n)
            for pin, val in ch:
                s["roz"][pin - 1], s["mc"][pin - 1] = int(val != 0), 1
            return {"ok": 1, "n": len(ch), "dtm": self.dtm(), **self.view(["roz", "rr", "or", "mc", "te", "ve", "se"])}
        if a == "liv":
            return self.live()
        if a == "echo":
            return {"ok": 1, "et": int(self.now()[0])}
        if a == "ntp":
            if not req.get("epoch"):
                raise Refuse("ntp unavailable")
            self.clock = req["epoch"] - time.time()
            return {"ok": 1, "src": "epoch", "et": int(self.now()[0]), "dtm": self.dtm()}
        if a == "nsched":
            return {"next": self.next_schedule()}
        if a == "stop_auto":
            for k in FLAG_KEYS[:12] + ["roz", "mc"]:
                s[k] = [0] * W
            return {"ok": 1, **self.view(["roz", "te", "ve", "se", "rr", "or"])}
        if a == "rly_test":
            before = list(s["roz"])
            for i in range(n):            # each relay on and off, then the states come back
                s["roz"][i] = 1 - before[i]
                time.sleep(0.3)
                s["roz"][i] = before[i]
            return {"ok": 1, "n": n, "roz": s["roz"][:n]}
        if a == "rst":
            self.boot, self.reset_reason = time.time(), "sw_reset"
            return {"ok": 1}
        if a == "rbt":
            self.factory_reset()
            self.boot, self.reset_reason, self.clock = time.time(), "factory_reset", None
            return {"ok": 1}
        if a == "ec":
            self.errs = []
            return {"ok": 1, "n": 0}
        return self.unknown("unknown action")

    def next_schedule(self):
        _, lt = self.now()
        wd, cur = lt.weekday(), lt.hour * 60 + lt.minute
        s, out = self.st["s"], []
        for i in range(self.rc):
            items = [("rasp", p) for p in self.st["per"][i] if s["rr"][i]]
            if s["or"][i] and self.st["sgl"][i]:
                items.append(("odn", self.st["sgl"][i]))
            for kind, (start, end, days) in items:
                for dd in range(8):
                    if days >> ((wd + dd) % 7) & 1 and (dd or hhmm_to_min(start) >= cur):
                        out.append((dd * 1440 + hhmm_to_min(start), {"ch": i + 1, "kind": kind, "start": start, "end": end}))
                        break
        return [x for _, x in sorted(out, key=lambda e: e[0])][:8]

    # ---- RRR block reads ----------------------------------------------------------------
    def rrr(self, req):
        out = {}
        for b in req.get("b") or []:
            f = getattr(self, "blk_" + str(b), None)
            with self.lock if b != "ir" else contextlib.nullcontext():  # an IR read waits unlocked
                r = f(req) if f else self.unknown("bad_block")
            if "error" in r:
                return r
            out.update(r)
        return out

    def blk_meta(self, req):
        return {"id": self.id, "rc": self.rc, "ver": self.ver, "tz": self.st["cfg_d"]["tz"]}

    def blk_flg(self, req):
        return {"rc": self.rc, **self.view(FLG_BLOCK + ACT_KEYS)}

    def blk_liv(self, req):
        return self.live()

    def blk_auto(self, req):
        return {"rc": self.rc, "cr": self.contacts()[0], **self.view(FLG_BLOCK + RULE_KEYS)}

    def blk_cfg_c(self, req):
        return {"cfg_c": {**self.st["cfg_c"], "ip_l": self.ip if self.st["cfg_d"]["at"] == 1 else "",
                          "dns_l": "10.77.0.1" if self.st["cfg_d"]["at"] == 1 else ""}}

    def blk_cfg_a(self, req):
        return {"cfg_a": dict(self.st["cfg_a"])}

    def blk_cfg_d(self, req):
        return {"cfg_d": {**self.st["cfg_d"], "ver": self.ver, "rn": self.st["rn"], "cn": self.st["cn"]}}

    def blk_sys(self, req):
        d, t = self.st["cfg_d"], self.sensor("t", time.time())
        return {"fw": self.ver, "reset_reason": self.reset_reason, "conn": "wifi" if d["at"] == 1 else "ap",
                "mqtt_ok": d["mu"], "mu": d["mu"], "wifi_rssi": -48 - 3 * self.k, "max_u": d["max_u"],
                **{k: d[k] for k in d if k.startswith("hw_")}, "iu": d["iu"],
                "chip_temp": int(38 + (t or 20) / 4), "free_heap": 31000 - 200 * len(self.errs), "frag": 9,
                "uptime_s": int(time.time() - self.boot), "errors_count": len(self.errs), "time": self.dtm()}

    def blk_err(self, req):
        return {"n": len(self.errs), "err": list(self.errs)}

    def blk_tt(self, req):
        fmt, n = req.get("fmt") or {}, self.rc
        if fmt.get("sch") == "compact":
            per, per_f = [[list(p) for p in self.st["per"][i]] for i in range(n)], "compact"
        else:
            per = [{"n": len(self.st["per"][i]), "d": [x for p in self.st["per"][i] for x in p]} for i in range(n)]
            per_f = "sparse"
        sgl = self.st["sgl"][:n]
        if fmt.get("sgl") == "compact":
            sgl, sgl_f = [list(x) if x else [] for x in sgl], "compact"
        else:
            sgl, sgl_f = [{"n": 1, "d": list(x)} if x else {"n": 0, "d": []} for x in sgl], "sparse"
        return {"rc": n, **self.view(["rr", "or"]), "per_f": per_f, "per": per, "sgl_f": sgl_f, "sgl": sgl}

    def blk_ar(self, req):
        o = req.get("ar") or {}
        ty, want, off = o.get("ty"), max(0, int(o.get("n") or 0)), max(0, int(o.get("off") or 0))
        rings = {"ht": ("t", 24, 3600), "hh": ("h", 24, 3600), "hl": ("l", 24, 3600), "dt": ("t", 180, 86400),
                 "wh": ("h", 52, 7 * 86400), "mt": ("t", 120, None), "mh": ("h", 120, None), "stats": ("t", 7, 86400)}
        if ty not in rings:
            return {"ars": []}
        kind, size, step = rings[ty]
        now, lt = time.time(), self.now()[1]
        vals = []
        for slot in range(off, min(size, off + min(want, AR_PAGE))):
            if step:   # ring: the last slot is the newest
                t = now - (size - 1 - slot) * step
            else:      # slot = year%10*12 + month, newest such month not in the future
                y = lt.year - ((lt.year % 10 - slot // 12) % 10)
                if (y, slot % 12) > (lt.year, lt.month - 1):
                    y -= 10
                t = datetime(y, slot % 12 + 1, 15, tzinfo=timezone.utc).timestamp()
            v = self.sensor(kind, t)
            vals.append(-9999 if v is None else v)
        nx = off + len(vals)
        return {"ars": [{"ty": ty, "sz": size, "off": off, "d": vals, "more": nx < size and len(vals) > 0, "nx": nx}]}

    def blk_ir(self, req):  # called without the lock: a read waits for the remote
        read = (req.get("ir") or {}).get("read")
        if not read:
            with self.lock:
                return {"irc": dict(self.st["ir"])}
        btn = req.get("ch") or 1
        if not isinstance(btn, int) or not 1 <= btn <= 4:
            raise Refuse("bad_pin", rc=4)
        if not self.st["cfg_d"]["iu"]:
            return {"error": "ir_disabled"}
        if "i" not in self.hw:           # no receiver: nothing ever arrives
            time.sleep(5)
            return {"error": "ir_timeout"}
        time.sleep(2)                    # the simulated remote is pressed after 2 s
        with self.lock:
            self.ir_reads += 1
            code = "NEC:0x%08X" % zlib.crc32(f"{self.id}/{btn}/{self.ir_reads}".encode())
        return {"irc": {str(btn): code}, "read": 1, "ch": btn}

    # ---- WW writes ----------------------------------------------------------------------
    def ww(self, req):
        body = {k: v for k, v in req.items() if k not in ("DevMsg", "name", "prot_v", "per_f", "sgl_f")}
        st, n, echo, ignored = copy.deepcopy(self.st), self.rc, [], []
        for k, v in body.items():
            if k in ("cfg_c", "cfg_a") and isinstance(v, dict):
                st[k].update({kk: str(vv) for kk, vv in v.items() if kk in ("ssid", "pw", "ip", "dns")})
            elif k == "cfg_d" and isinstance(v, dict):
                self.write_cfg_d(st, v)
            elif k == "tz":
                if not isinstance(v, int) or not -720 <= v <= 840:
                    raise Refuse("bad_tz")
                st["cfg_d"]["tz"] = v
            elif k == "ch":
                if not isinstance(v, int) or not 1 <= v <= n:
                    raise Refuse("bad_pin", rc=n)
                if "per" in body:
                    st["per"][v - 1] = self.periods(body["per"])
                if "sgl" in body:
                    p = self.periods(body["sgl"])
                    st["sgl"][v - 1] = p[0] if p and p[0] != (0, 0, 0) else None
            elif k in ("per", "sgl"):
                if "ch" not in body:
                    raise Refuse("no_channels")
            elif k == "irc" and isinstance(v, dict):
                for b, code in v.items():
                    if str(b) not in "1234" or not isinstance(code, str) or len(code) > 64:
                        raise Refuse("bad_code")
                    if code:
                        st["ir"][str(b)] = code
                    else:
                        st["ir"].pop(str(b), None)
            elif k in SOCK_KEYS or k in MATRIX_KEYS or k in CONTACT_KEYS or k in ACT_KEYS:
                cur = st["s"][k]
                rows = v if k in MATRIX_KEYS else [v]
                dest = cur if k in MATRIX_KEYS else [cur]
                if not isinstance(v, list) or len(rows) > len(dest):
                    raise Refuse("bad_len", key=k)
                for src, dst in zip(rows, dest):
                    if not isinstance(src, list) or len(src) > len(dst) or not all(isinstance(x, int) for x in src):
                        raise Refuse("bad_len", key=k)
                    dst[:len(src)] = src
                echo.append(k)
            else:
                ignored.append(k)
        self.st = st
        out = {"ok": 1, **self.view(echo)}
        if ignored:
            out["ignored"] = ignored
        return out

    def write_cfg_d(self, st, v):
        d = st["cfg_d"]
        if "ch" in v:
            ch = v["ch"]
            for key, size in (("rn", 5), ("cn", 3)):
                if key in v:
                    if not isinstance(ch, int) or not 1 <= ch <= size:
                        raise Refuse("bad_pin", rc=size)
                    name = str((v[key] or [""])[0]).strip()
                    if not name:
                        raise Refuse("empty_name")
                    if len(name.encode()) > 15:
                        raise Refuse("name_too_long")
                    st[key][ch - 1] = name
            return
        for k, x in v.items():
            if k == "name" and (not isinstance(x, str) or not x.strip() or len(x.encode()) > 31):
                raise Refuse("bad_name")
            if k == "rc" and (not isinstance(x, int) or not 1 <= x <= 5):
                raise Refuse("bad_rc")
            if k == "at" and x not in (1, 2):
                raise Refuse("bad_at")
            if k in ("rn", "cn"):
                st[k] = ([str(s) for s in x] + [""] * 5)[:len(st[k])]
            elif k not in ("ver", "ch") and not k.startswith("hw_"):
                d[k] = x.strip() if k == "name" else x

    @staticmethod
    def periods(v):
        if isinstance(v, dict):   # sparse: {"n": N, "d": [start, end, days, ...]}
            d = v.get("d") or []
            trip = [tuple(d[i * 3:i * 3 + 3]) for i in range(int(v.get("n") or 0))]
        elif isinstance(v, list):  # compact: [[start, end, days], ...]
            trip = [tuple(x) for x in v]
        else:
            raise Refuse("bad_period")
        for t in trip:
            if len(t) != 3 or not valid_hhmm(t[0]) or not valid_hhmm(t[1]) or not isinstance(t[2], int) or not 0 <= t[2] <= 127:
                raise Refuse("bad_period")
        return trip

    # ---- OTA ----------------------------------------------------------------------------
    def ota(self, req):
        a, job = req.get("action"), self.job
        running = job is not None and job["phase"] not in ("done", "failed")
        if a == "arm":
            ttl = int(req.get("ttl_sec") or 1800)
            self.armed_until = time.time() + ttl
            return {"status": "armed", "ttl_sec": ttl}
        if a == "status":
            base = {"ver": self.ver, "armed": int(time.time() < self.armed_until)}
            return {**base, "status": job["phase"], "phase": job["phase"], "session": job["session"],
                    "target_version": job["target"]} if job else {**base, "status": "idle", "phase": "idle"}
        if a == "abort":
            if running and req.get("session") in (None, job["session"]):
                job["abort"] = True
                return {"status": "aborted", "session": job["session"]}
            self.armed_until = 0.0
            return {"status": "idle"}
        if a != "pull":
            return self.unknown("unknown action")
        session, target, url = req.get("session", ""), str(req.get("target_version") or ""), req.get("url") or ""
        if running:
            return {"status": "busy", "error": "ota in progress", "session": job["session"]}
        if not url or not target:
            return {"status": "rejected", "error": "missing url or target_version"}
        if not req.get("force") and vcmp(target, self.ver) <= 0:
            return {"status": "rejected", "error": f"target {target} is not newer than installed {self.ver}"}
        self.job = {"session": session, "target": target, "url": url, "sha256": req.get("sha256"),
                    "size": req.get("size"), "phase": "accepted", "abort": False}
        threading.Thread(target=self.run_ota, args=(self.job,), daemon=True).start()
        return {"status": "accepted", "session": session, "target_version": target}

    def run_ota(self, job):
        def step(phase):
            if job["abort"]:
                raise RuntimeError("aborted by user")
            job["phase"] = phase
        try:
            step("connecting")
            host = urllib.parse.urlsplit(job["url"]).hostname or ""
            if not socket.gethostbyname(host).startswith("10.77.0."):
                raise RuntimeError(f"download host {host} is outside the test network")
            step("downloading")
            ctx = ssl.create_default_context(cafile=self.cafile)
            with urllib.request.urlopen(job["url"], context=ctx, timeout=20) as r:
                data = r.read()
            step("verifying")
            if job["size"] and len(data) != job["size"]:
                raise RuntimeError(f"ERROR[5]: size mismatch {len(data)} != {job['size']}")
            if job["sha256"] and hashlib.sha256(data).hexdigest() != job["sha256"].lower():
                raise RuntimeError("ERROR[7]: sha256 mismatch")
            if not data or data[0] != 0xE9:
                raise RuntimeError("ERROR[10]: Magic byte is wrong, not 0xE9")
            step("applying")
            self.report("ota_written", job, None)
            time.sleep(0.5)
            with self.lock:
                self.ver = image_version(data) or job["target"]
                self.boot, self.reset_reason, self.last_ota = time.time(), "ota", self.dtm()
            job["phase"] = "done"
            self.report("ota_done", job, None)
        except Exception as e:  # noqa: BLE001 - every failure ends the session as ota_failed
            job["phase"] = "failed"
            self.report("ota_failed", job, str(e))

    def report(self, kind, job, error):
        row = {"device_id": self.id, "type": kind, "session": job["session"], "target_version": job["target"],
               "installed_version": self.ver, "last_ota": getattr(self, "last_ota", None), "error": error}
        try:
            req = urllib.request.Request(CLOUD + "/internal/ota-result", data=dumps(row).encode(),
                                         headers={"Content-Type": "application/json"})
            urllib.request.urlopen(req, context=ssl.create_default_context(cafile=self.cafile), timeout=10).read()
        except Exception as e:  # noqa: BLE001
            print(f"{self.id}: OTA report failed: {e}", flush=True)

    def flash(self, fw):  # HTTP /update upload
        if time.time() > self.armed_until:
            return 403, "Update error: OTA is not armed (send OTA arm first)"
        if not fw:
            return 400, "Update error: ERROR[5]: empty image"
        if fw[0] != 0xE9:
            return 500, "Update error: ERROR[10]: Magic byte is wrong, not 0xE9"
        if len(fw) > MAX_IMAGE:
            return 500, "Update error: ERROR[4]: Not Enough Space"
        with self.lock:
            self.ver = image_version(fw) or self.ver
            self.boot, self.reset_reason, self.armed_until, self.last_ota = time.time(), "ota", 0.0, self.dtm()
        return 200, "Update Success! Rebooting..."


class UpdateHandler(http.server.BaseHTTPRequestHandler):
    def reply(self, code, text, extra=()):
        data = text.encode()
        self.send_response(code)
        for k, v in extra:
            self.send_header(k, v)
        self.send_header("Content-Type", "text/html" if text.startswith("<") else "text/plain")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.split("?")[0] != "/update":
            return self.reply(404, "Not found")
        self.reply(200, '<form method="POST" action="/update" enctype="multipart/form-data">'
                        '<input type="file" name="firmware"><input type="submit" value="Update"></form>')

    def do_POST(self):
        if self.path.split("?")[0] != "/update":
            return self.reply(404, "Not found")
        if self.headers.get("Authorization") != "Basic " + base64.b64encode(b"admin:").decode():
            return self.reply(401, "Unauthorized", [("WWW-Authenticate", 'Basic realm="update"')])
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            body = b""
            while (size := int(self.rfile.readline().split(b";")[0], 16)):
                body += self.rfile.read(size)
                self.rfile.readline()
            self.rfile.readline()
        else:
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        boundary = self.headers.get_param("boundary")
        fw = None
        for part in body.split(b"--" + boundary.encode()) if boundary else []:
            head, _, data = part.partition(b"\r\n\r\n")
            if b'name="firmware"' in head:
                fw = data[:-2] if data.endswith(b"\r\n") else data
        if fw is None:
            return self.reply(400, "Update error: no firmware field")
        self.reply(*self.server.device.flash(fw))

    def log_message(self, fmt, *args):
        print(f"{self.server.device.id} http: " + fmt % args, flush=True)


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--device", action="append", required=True, help="ID,IP,NAME,SOCKETS[,HW]")
    ap.add_argument("--cafile", required=True, help="certificate of the cloud stand-in")
    ap.add_argument("--ready", help="file to create once every port is bound")
    args = ap.parse_args()
    devices = [Device(spec, args.cafile) for spec in args.device]
    owners = {}
    for d in devices:
        d.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        d.sock.bind((d.ip, PORT))
        owners[d.sock] = [d]
    b = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    b.bind((BCAST, PORT))
    owners[b] = devices
    for d in devices:
        srv = http.server.ThreadingHTTPServer((d.ip, 80), UpdateHandler)
        srv.device, srv.daemon_threads = d, True
        threading.Thread(target=srv.serve_forever, daemon=True).start()
        print(f"device {d.id} '{d.name}' {d.sockets} sockets on {d.ip}:{PORT} and :80", flush=True)
    if args.ready:
        open(args.ready, "w").close()
    while True:
        ready, _, _ = select.select(list(owners), [], [])
        for s in ready:
            data, addr = s.recvfrom(65535)
            for d in owners[s]:
                threading.Thread(target=d.handle, args=(data, addr, s is b), daemon=True).start()


if __name__ == "__main__":
    main()
