#!/usr/bin/env python3
"""Stand-in for the app's cloud server (api/ApiService.kt), not the real service.

HTTPS on IP:443 (host names app-server.example and updates.example) under /api/, state in
memory: users, tokens, devices, shares, command relay, push history, AI alarms, firmware and app
releases. device/command relays the command over UDP to the stand-in device (stubs/device.py)
and the status endpoint returns its reply. TCP IP:1883 accepts and closes connections.
Hooks for a run or a test (plain JSON, no auth): POST /admin/push, /admin/alarm,
/admin/max-link, /admin/reset. The devices post OTA results to /internal/ota-result.
Runs inside the relebot-lan namespace (see stubs/net.sh).
"""
import argparse, hashlib, http.server, io, json, re, secrets, socket, ssl, threading, time, zipfile
from datetime import datetime, timedelta, timezone
from urllib.parse import parse_qs, unquote, urlsplit

API_HOST, UPDATES_HOST = "app-server.example", "updates.example"
OWNER_PERMS = 0x07FF
ROLES = ("guest", "family", "admin")
READ_ACTIONS = ("status", "liv", "echo", "nsched")
FIRMWARE = {"stable": ("1.3.0", "1.2.0")}           # channel: (latest, previous)
APP_RELEASES = ("1.0.68", "1.0.69")                  # oldest first; the last is current


def iso(t=None):
    return datetime.fromtimestamp(time.time() if t is None else t, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


class HttpError(Exception):
    def __init__(self, code, error, **extra):
        super().__init__(error)
        self.code, self.body = code, {"error": error, **extra}


def firmware_image(version, size=48 * 1024):
    data, seed = b"\xE9\x03\x02\x20" + f"RELEBOT-FW {version}\n".encode(), version.encode()
    while len(data) < size:
        seed = hashlib.sha256(seed).digest()
        data += seed
    return data[:size]


def apk_file(version):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("AndroidManifest.xml", f'<manifest package="com.example.relebot" versionName="{version}"/>')
        z.writestr("classes.dex", b"dex\n035\0" + version.encode())
    return buf.getvalue()


class Cloud:
    def __init__(self, args):
        self.ip, self.timeout, self.lock = args.ip, args.relay_timeout, threading.RLock()
        self.spec = [d.split(",")[:3] for d in args.device]
        self.owner = args.owner.split(":", 1)
        self.files = {}
        for ver in {v for pair in FIRMWARE.values() for v in pair}:
            self.files[f"relebot-fw-{ver}.bin"] = firmware_image(ver)
        for ver in APP_RELEASES:
            self.files[f"relebot-{ver}.apk"] = apk_file(ver)
        self.mtime = iso()
        self.reset()

    def reset(self):
        self.users, self.tokens, self.devices, self.commands = {}, {}, {}, {}
        self.pushes, self.alarms, self.ota, self.seq = [], [], [], 0
        owner = self.add_user(*self.owner)
        for did, ip, name in self.spec:
            self.devices[did] = {"device_id": did, "name": name, "ip": ip, "type": "relay", "owner": owner["id"],
                                 "deleted": None, "shares": {}, "seen": 0.0}

    def next_id(self):
        self.seq += 1
        return self.seq

    def add_user(self, name, password):
        u = {"id": self.next_id(), "username": name, "password": password, "deactivated": None,
             "fcm": None, "max": {"status": "not_linked", "linked": False}}
        self.users[u["id"]] = u
        return u

    def user_by_name(self, name):
        return next((u for u in self.users.values() if u["username"] == name), None)

    def new_token(self, u):
        tok = secrets.token_hex(20)
        self.tokens[tok] = u["id"]
        return tok

    def auth(self, header, mode):
        if mode is None:
            return None
        u = self.users.get(self.tokens.get((header or "").removeprefix("Bearer ").strip()))
        if u is None:
            raise HttpError(401, "unauthorized")
        if u["deactivated"] and mode != "restore":
            raise HttpError(403, "account_deactivated", can_restore=True)
        return u

    def access(self, u, did, owner_only=False, deleted_ok=False):
        d = self.devices.get(did)
        if d is None or (d["deleted"] and not deleted_ok):
            raise HttpError(404, f"device {did} not found")
        if d["owner"] == u["id"]:
            return d, "owner", OWNER_PERMS
        if not owner_only and u["id"] in d["shares"]:
            return (d, *d["shares"][u["id"]])
        raise HttpError(403, f"no access to device {did}")

    # ---- account ------------------------------------------------------------------------
    def r_root(self, u, g, q, b):
        return {"status": "ok", "service": "relebot cloud stand-in"}

    def r_login(self, u, g, q, b):
        user = self.user_by_name(str(b.get("username", "")))
        if user is None or user["password"] != b.get("password"):
            raise HttpError(401, "invalid username or password")
        if user["deactivated"]:
            raise HttpError(403, "account_deactivated", can_restore=True, token=self.new_token(user),
                            message=f"account deactivated on {user['deactivated']}; it can be restored")
        return {"token": self.new_token(user), "message": "ok"}

    def r_register(self, u, g, q, b):
        name, pw = str(b.get("username", "")).strip(), str(b.get("password", ""))
        if not name or len(name) > 32 or len(pw) < 4:
            raise HttpError(400, "username (1-32 chars) and password (4+ chars) required")
        if self.user_by_name(name):
            raise HttpError(409, "username already taken")
        return {"token": self.new_token(self.add_user(name, pw)), "message": "registered"}

    def r_change_password(self, u, g, q, b):
        old, new = b.get("old_password", b.get("oldPassword")), str(b.get("new_password", b.get("newPassword", "")))
        if old != u["password"]:
            raise HttpError(400, "wrong current password")
        if len(new) < 4:
            raise HttpError(400, "new password must have 4+ chars")
        u["password"] = new
        return {"message": "password changed"}

    def r_rename_user(self, u, g, q, b):
        name = str(b.get("new_username", b.get("name", ""))).strip()
        if not name or len(name) > 32:
            raise HttpError(400, "new_username (1-32 chars) required")
        if self.user_by_name(name) not in (None, u):
            raise HttpError(409, "username already taken")
        u["username"] = name
        return {"status": "ok", "username": name, "message": "renamed"}

    def r_soft_delete_user(self, u, g, q, b):
        u["deactivated"] = iso()
        return {"status": "deactivated", "user_id": u["id"], "message": "account deactivated",
                "deactivation_date": u["deactivated"], "permanent_delete_date": iso(time.time() + 30 * 86400)}

    def r_restore_user(self, u, g, q, b):
        if not u["deactivated"]:
            raise HttpError(409, "account is active")
        u["deactivated"] = None
        return {"status": "restored", "user_id": u["id"], "message": "account restored"}

    def r_hard_delete_user(self, u, g, q, b):
        for d in self.devices.values():
            d["shares"].pop(u["id"], None)
            if d["owner"] == u["id"]:
                d.update(owner=None, shares={}, deleted=None)
        self.tokens = {t: i for t, i in self.tokens.items() if i != u["id"]}
        self.pushes = [p for p in self.pushes if p["user"] != u["id"]]
        del self.users[u["id"]]
        return {"status": "deleted", "user_id": u["id"], "message": "account deleted"}

    def r_fcm_token(self, u, g, q, b):
        tok = b.get("fcm_token", b.get("fcmToken"))
        if not tok:
            raise HttpError(400, "fcm_token required")
        u["fcm"] = tok
        return {"status": "ok", "message": "token saved"}

    def r_max_offer(self, u, g, q, b):
        tok = secrets.token_urlsafe(9)
        u["max"] = {"status": "pending", "linked": False, "link_token": tok, "expires_at": iso(time.time() + 900),
                    "deep_link": f"https://{API_HOST}/max/start?token={tok}"}
        return self.r_max_status(u, g, q, b)

    def r_max_status(self, u, g, q, b):
        return {**u["max"], "bot_username": "relebot_stub_bot", "bot_url": f"https://{API_HOST}/max/bot"}

    # ---- devices and shares -------------------------------------------------------------
    def r_devices(self, u, g, q, b):
        out = []
        for d in self.devices.values():
            if d["deleted"] or (d["owner"] != u["id"] and u["id"] not in d["shares"]):
                continue
            _, role, perms = self.access(u, d["device_id"])
            out.append({"device_id": d["device_id"], "name": d["name"], "device_type": d["type"],
                        "is_online": time.time() - d["seen"] < 6, "role": role, "perms": perms})
        return {"devices": out}

    def r_register_device(self, u, g, q, b):
        did, name = str(b.get("device_id", "")).strip(), str(b.get("name", "")).strip()
        if not did or not name:
            raise HttpError(400, "device_id and name required")
        d = self.devices.get(did)
        if d and d["owner"] not in (None, u["id"]):
            raise HttpError(409, "device belongs to another account")
        if d is None:   # unknown id: a record that stays offline (no stand-in answers for it)
            d = self.devices[did] = {"device_id": did, "ip": None, "shares": {}, "seen": 0.0}
        d.update(name=name, type=str(b.get("device_type") or "relay"), owner=u["id"], deleted=None)
        return {"status": "registered", "device_id": did, "message": "device registered"}

    def r_rename_device(self, u, g, q, b):
        d, _, _ = self.access(u, g[0], owner_only=True)
        name = str(b.get("new_name", "")).strip()
        if not name:
            raise HttpError(400, "new_name required")
        d["name"] = name
        return {"status": "ok", "device_id": d["device_id"], "name": name, "message": "renamed"}

    def r_soft_delete_device(self, u, g, q, b):
        d, _, _ = self.access(u, g[0], owner_only=True)
        d["deleted"] = iso()
        return {"status": "soft_deleted", "device_id": d["device_id"], "message": "device hidden, can be restored"}

    def r_restore_device(self, u, g, q, b):
        d, _, _ = self.access(u, g[0], owner_only=True, deleted_ok=True)
        if not d["deleted"]:
            raise HttpError(409, "device is not deleted")
        d["deleted"] = None
        return {"status": "restored", "device_id": d["device_id"], "message": "device restored"}

    def r_delete_device(self, u, g, q, b):
        d, _, _ = self.access(u, g[0], owner_only=True, deleted_ok=True)
        d.update(owner=None, shares={}, deleted=None)
        return {"status": "deleted", "device_id": d["device_id"], "message": "device removed from account"}

    def r_shares(self, u, g, q, b):
        users = {}
        for d in self.devices.values():
            if d["owner"] != u["id"] or d["deleted"]:
                continue
            for uid, (role, perms) in d["shares"].items():
                entry = users.setdefault(uid, {"user_id": uid, "username": self.users[uid]["username"], "devices": []})
                entry["devices"].append({"device_id": d["device_id"], "name": d["name"], "role": role, "perms": perms})
        return {"users": list(users.values())}

    def r_grant(self, u, g, q, b):
        target = self.user_by_name(str(b.get("username", "")).strip())
        if target is None:
            raise HttpError(404, "user not found")
        if target is u:
            raise HttpError(400, "cannot share with yourself")
        grants = b.get("devices") or []
        for gr in grants:
            self.access(u, str(gr.get("device_id")), owner_only=True)
            if gr.get("role") not in ROLES or not isinstance(gr.get("perms"), int):
                raise HttpError(400, f"role must be one of {ROLES} and perms an integer")
        for d in self.devices.values():
            if d["owner"] == u["id"]:
                d["shares"].pop(target["id"], None)
        results = []
        for gr in grants:
            self.devices[gr["device_id"]]["shares"][target["id"]] = (gr["role"], gr["perms"])
            results.append({"device_id": gr["device_id"], "status": "granted", "role": gr["role"], "perms": gr["perms"]})
        return {"status": "ok", "results": results}

    def r_revoke(self, u, g, q, b):
        target = self.user_by_name(g[0])
        if target is None:
            raise HttpError(404, "user not found")
        n = sum(d["shares"].pop(target["id"], None) is not None for d in self.devices.values() if d["owner"] == u["id"])
        return {"status": "ok", "revoked": n}

    # ---- device commands ----------------------------------------------------------------
    def r_send_command(self, u, g, q, b):
        cmd = b.get("command")
        if not b.get("device_id") or not isinstance(cmd, dict):
            raise HttpError(400, "device_id and command required")
        d, role, perms = self.access(u, str(b["device_id"]))
        writes = cmd.get("DevMsg") in ("WW", "OTA") or (cmd.get("DevMsg") == "RW" and cmd.get("action") not in READ_ACTIONS)
        if role != "owner" and perms == 0 and writes:
            raise HttpError(403, "read-only access to this device")
        c = {"id": self.next_id(), "device_id": d["device_id"], "user": u["id"], "command": cmd, "response": None,
             "status": "sent" if d["ip"] else "queued", "created_at": iso(), "stop": threading.Event()}
        self.commands[c["id"]] = c
        threading.Thread(target=self.relay, args=(c, d), daemon=True).start()
        return {"status": c["status"], "command_id": c["id"],
                "message": "sent to device" if d["ip"] else "device offline, command queued"}

    def relay(self, c, d):
        cmd, deadline, resp, parts = c["command"], time.time() + self.timeout, None, {}
        with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as s:
            s.bind((self.ip, 0))
            s.settimeout(0.3)
            if d["ip"]:
                s.sendto(json.dumps(cmd).encode(), (d["ip"], 8081))
            while resp is None and time.time() < deadline and not c["stop"].is_set():
                try:
                    data, addr = s.recvfrom(65535)
                    r = json.loads(data)
                except (socket.timeout, ValueError):
                    continue
                if addr[0] != d["ip"] or r.get("DevMsg") != cmd.get("DevMsg"):
                    continue
                if cmd.get("action") and r.get("action", cmd["action"]) != cmd["action"]:
                    continue
                d["seen"] = time.time()
                if r.get("ps", 1) > 1:     # device multipart: packed as "mp" for the app
                    if parts and r.get("msq") != next(iter(parts.values())).get("msq"):
                        continue
                    parts[r.get("p")] = r
                    if len(parts) < r["ps"]:
                        continue
                    r = {k: r[k] for k in ("DevMsg", "name", "prot_v") if k in r}
                    r["mp"] = [parts[k] for k in sorted(parts)]
                resp = r
        with self.lock:
            if c["status"] in ("sent", "queued"):
                c["status"], c["response"] = ("executed", resp) if resp is not None else ("timeout", None)

    def command_view(self, c):
        return {"command_id": c["id"], "status": c["status"], "response": c["response"],
                "is_timeout": c["status"] == "timeout", "created_at": c["created_at"]}

    def own_command(self, u, cid):
        c = self.commands.get(int(cid))
        if c is None or c["user"] != u["id"]:
            raise HttpError(404, "command not found")
        return c

    def r_command_status(self, u, g, q, b):
        return self.command_view(self.own_command(u, g[0]))

    def r_cancel_command(self, u, g, q, b):
        c = self.own_command(u, g[0])
        if c["status"] not in ("sent", "queued"):
            raise HttpError(409, f"command already {c['status']}")
        c["status"] = "cancelled"
        c["stop"].set()
        return {"status": "cancelled", "command_id": c["id"], "message": "command cancelled"}

    def r_device_commands(self, u, g, q, b):
        d, _, _ = self.access(u, g[0])
        rows = [c for c in self.commands.values() if c["device_id"] == d["device_id"] and c["user"] == u["id"]]
        rows = sorted(rows, key=lambda c: -c["id"])[:max(1, int(q.get("limit", 20)))]
        return {"device_id": d["device_id"], "commands": [
            {"id": c["id"], "command": c["command"], "status": c["status"], "response": c["response"],
             "created_at": c["created_at"]} for c in rows]}

    def probe(self):  # a device counts as online while it answers MN
        with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as s:
            s.bind((self.ip, 0))
            s.settimeout(0.5)
            while True:
                with self.lock:
                    ips = {d["ip"]: d for d in self.devices.values() if d["ip"]}
                for ip in ips:
                    s.sendto(b'{"DevMsg":"MN"}', (ip, 8081))
                end = time.time() + 2
                while time.time() < end:
                    try:
                        data, addr = s.recvfrom(65535)
                    except socket.timeout:
                        continue
                    if addr[0] in ips and b'"MN"' in data:
                        ips[addr[0]]["seen"] = time.time()

    # ---- OTA, firmware, app releases ----------------------------------------------------
    def r_ota_report(self, u, g, q, b):
        if q["_peer"] not in {d["ip"] for d in self.devices.values()}:
            raise HttpError(403, "only devices report OTA results")
        keys = ("type", "session", "target_version", "installed_version", "last_ota", "error", "alert")
        self.ota.append({"device_id": b.get("device_id"), "ms": int(time.time() * 1000),
                         "result": {**{k: b.get(k) for k in keys}, "created_at": iso()}})
        return {"status": "ok"}

    def ota_view(self, rows, q, did):
        since = int(q.get("since") or 0)
        rows = [r for r in rows if r["ms"] >= since and (not q.get("session") or r["result"]["session"] == q["session"])]
        last = rows[-1] if rows else None
        ready = last is not None and last["result"]["type"] in ("ota_done", "ota_failed")
        return {"status": "ready" if ready else "pending", "device_id": last["device_id"] if last else did,
                "result": last["result"] if last else None}

    def r_ota_result(self, u, g, q, b):
        d, _, _ = self.access(u, g[0])
        return self.ota_view([r for r in self.ota if r["device_id"] == d["device_id"]], q, d["device_id"])

    def r_ota_by_session(self, u, g, q, b):
        mine = {d["device_id"] for d in self.devices.values() if d["owner"] == u["id"] or u["id"] in d["shares"]}
        return self.ota_view([r for r in self.ota if r["device_id"] in mine], q, None)

    def slot(self, ver, host=API_HOST, path="firmware/file"):
        name = f"relebot-fw-{ver}.bin"
        data = self.files[name]
        return {"version": ver, "url": f"https://{host}/api/{path}/{name}", "sha256": hashlib.sha256(data).hexdigest(),
                "size": len(data), "notes": f"Stand-in firmware {ver}", "file": name}

    def r_fw_latest(self, u, g, q, b):
        channel = q.get("channel", "stable")
        if channel not in FIRMWARE:
            raise HttpError(404, f"no firmware published for channel {channel}")
        latest, prev = FIRMWARE[channel]
        return {**self.slot(latest), "channel": channel, "previous": self.slot(prev)}

    def r_file(self, u, g, q, b):
        name = g[0] if g else f"relebot-{q.get('version', APP_RELEASES[-1])}.apk"
        if name not in self.files:
            raise HttpError(404, "file not found")
        kind = "application/vnd.android.package-archive" if name.endswith(".apk") else "application/octet-stream"
        return kind, self.files[name], name

    def r_app_list(self, u, g, q, b):
        items = [{"version": v, "file": f"relebot-{v}.apk", "size": len(self.files[f"relebot-{v}.apk"]),
                  "mtime": self.mtime, "notes": f"Stand-in release {v}",
                  "download_url": f"https://{UPDATES_HOST}/api/public/app/download?version={v}"}
                 for v in reversed(APP_RELEASES)]
        return {"current": items[0], "items": items}

    # ---- push history, AI alarms --------------------------------------------------------
    def r_push_history(self, u, g, q, b):
        mine = sorted((p for p in self.pushes if p["user"] == u["id"]), key=lambda p: -p["id"])
        limit, offset = max(0, int(q.get("limit", 20))), max(0, int(q.get("offset", 0)))
        page = [{k: p[k] for k in ("id", "title", "body", "device_id", "sent_at")} for p in mine[offset:offset + limit]]
        return {"pushes": page, "total": len(mine), "limit": limit, "offset": offset,
                "has_more": offset + len(page) < len(mine)}

    def r_delete_push(self, u, g, q, b):
        p = next((p for p in self.pushes if p["id"] == int(g[0]) and p["user"] == u["id"]), None)
        if p is None:
            raise HttpError(404, "push not found")
        self.pushes.remove(p)
        return {"status": "ok", "success": True, "id": p["id"], "message": "deleted"}

    def r_clear_pushes(self, u, g, q, b):
        n = sum(p["user"] == u["id"] for p in self.pushes)
        self.pushes = [p for p in self.pushes if p["user"] != u["id"]]
        return {"status": "ok", "success": True, "count": n, "message": "cleared"}

    def r_alarm_pending(self, u, g, q, b):
        a = next((a for a in self.alarms if not a["acked"]), None)
        return {"alarm": {k: a[k] for k in ("id", "text", "created_at", "siren")} if a else None}

    def r_alarm_ack(self, u, g, q, b):
        a = next((a for a in self.alarms if a["id"] == int(g[0])), None)
        if a is None:
            raise HttpError(404, "alarm not found", ok=False)
        a["acked"] = True
        return {"ok": True}

    # ---- hooks for a run or a test (what the real server's own events would create) -----
    def r_admin_push(self, u, g, q, b):
        if b.get("username"):
            target = self.user_by_name(b["username"])
            if target is None:
                raise HttpError(404, "user not found")
            uids = [target["id"]]
        elif b.get("device_id") in self.devices:
            d = self.devices[b["device_id"]]
            uids = [x for x in [d["owner"], *d["shares"]] if x is not None]
        else:
            uids = list(self.users)
        ids = []
        for uid in uids:
            ids.append(self.next_id())
            self.pushes.append({"id": ids[-1], "user": uid, "title": b.get("title", ""), "body": b.get("body", ""),
                                "device_id": b.get("device_id"), "sent_at": iso()})
        return {"status": "ok", "ids": ids}

    def r_admin_alarm(self, u, g, q, b):
        if not b.get("text"):
            raise HttpError(400, "text required")
        self.alarms.append({"id": self.next_id(), "text": b["text"], "created_at": iso(),
                            "siren": bool(b.get("siren")), "acked": False})
        return {"status": "ok", "id": self.alarms[-1]["id"]}

    def r_admin_max_link(self, u, g, q, b):
        target = self.user_by_name(str(b.get("username", "")))
        if target is None:
            raise HttpError(404, "user not found")
        target["max"] = {"status": "linked", "linked": True, "max_user_id": int(b.get("max_user_id") or 1000 + target["id"])}
        return {"status": "ok"}

    def r_admin_reset(self, u, g, q, b):
        self.reset()
        return {"status": "ok"}


ROUTES = [(m, re.compile(p), f, a) for m, p, f, a in [
    ("GET", r"/api/?", "root", None), ("POST", r"/api/login", "login", None),
    ("POST", r"/api/register", "register", None), ("POST", r"/api/change-password", "change_password", "user"),
    ("GET", r"/api/device", "devices", "user"), ("POST", r"/api/device/register", "register_device", "user"),
    ("GET", r"/api/device/shares", "shares", "user"), ("POST", r"/api/device/share", "grant", "user"),
    ("DELETE", r"/api/device/share/([^/]+)", "revoke", "user"),
    ("POST", r"/api/device/command", "send_command", "user"),
    ("GET", r"/api/device/command/(\d+)/status", "command_status", "user"),
    ("DELETE", r"/api/device/command/(\d+)", "cancel_command", "user"),
    ("GET", r"/api/device/ota/result-by-session", "ota_by_session", "user"),
    ("GET", r"/api/device/([^/]+)/commands", "device_commands", "user"),
    ("GET", r"/api/device/([^/]+)/ota/result", "ota_result", "user"),
    ("DELETE", r"/api/device/([^/]+)/soft", "soft_delete_device", "user"),
    ("POST", r"/api/device/([^/]+)/restore", "restore_device", "user"),
    ("PUT", r"/api/device/([^/]+)/rename", "rename_device", "user"),
    ("DELETE", r"/api/device/([^/]+)", "delete_device", "user"),
    ("POST", r"/api/max/link-offer", "max_offer", "user"), ("GET", r"/api/max/link-status", "max_status", "user"),
    ("POST", r"/api/fcm-token", "fcm_token", "user"),
    ("GET", r"/api/ai/alarms/pending", "alarm_pending", None), ("POST", r"/api/ai/alarms/(\d+)/ack", "alarm_ack", None),
    ("GET", r"/api/public/app/list", "app_list", None), ("GET", r"/api/public/app/download", "file", None),
    ("GET", r"/api/firmware/latest", "fw_latest", None), ("GET", r"/api/firmware/file/([^/]+)", "file", None),
    ("DELETE", r"/api/user/soft", "soft_delete_user", "user"), ("POST", r"/api/user/restore", "restore_user", "restore"),
    ("DELETE", r"/api/user/hard", "hard_delete_user", "user"), ("PUT", r"/api/user/rename", "rename_user", "user"),
    ("GET", r"/api/user/push-history", "push_history", "user"),
    ("DELETE", r"/api/user/push-history/(\d+)", "delete_push", "user"),
    ("DELETE", r"/api/user/push-history", "clear_pushes", "user"),
    ("POST", r"/internal/ota-result", "ota_report", None),
    ("POST", r"/admin/push", "admin_push", None), ("POST", r"/admin/alarm", "admin_alarm", None),
    ("POST", r"/admin/max-link", "admin_max_link", None), ("POST", r"/admin/reset", "admin_reset", None),
]]


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version, timeout = "HTTP/1.1", 60

    def send(self, code, data, kind="application/json", name=None):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        if name:
            self.send_header("Content-Disposition", f'attachment; filename="{name}"')
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        cloud, url = self.server.cloud, urlsplit(self.path)
        q = {k: v[-1] for k, v in parse_qs(url.query).items()}
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            body = json.loads(raw) if raw.strip() else {}
            hits = [(r, m) for r in ROUTES if (m := r[1].fullmatch(url.path))]
            if not hits:
                raise HttpError(404, "not found")
            hit = next(((r, m) for r, m in hits if r[0] == self.command), None)
            if hit is None:
                raise HttpError(405, "method not allowed")
            (_, _, fn, auth), m = hit
            q["_peer"] = self.client_address[0]
            with cloud.lock:
                user = cloud.auth(self.headers.get("Authorization"), auth)
                res = getattr(cloud, "r_" + fn)(user, [unquote(x) for x in m.groups()], q,
                                                body if isinstance(body, dict) else {})
        except HttpError as e:
            return self.send(e.code, json.dumps(e.body).encode())
        except (ValueError, TypeError, KeyError) as e:
            return self.send(400, json.dumps({"error": f"bad request: {e}"}).encode())
        if isinstance(res, tuple):
            return self.send(200, res[1], res[0], res[2])
        self.send(200, json.dumps(res).encode())

    do_GET = do_POST = do_PUT = do_DELETE = route

    def log_message(self, fmt, *args):
        print("cloud: " + fmt % args, flush=True)


class TLSServer(http.server.ThreadingHTTPServer):
    daemon_threads = True

    def finish_request(self, request, client_address):
        try:
            request.settimeout(60)
            request = self.ctx.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return
        try:
            self.RequestHandlerClass(request, client_address, self)
        finally:
            request.close()


def broker_port(s):  # ConnectionProbe only checks that a TCP connect succeeds
    while True:
        s.accept()[0].close()


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--device", action="append", default=[], help="ID,IP,NAME of a stand-in device")
    ap.add_argument("--owner", default="demo:demo1234", help="USER:PASSWORD of the account owning the devices")
    ap.add_argument("--ip", default="10.77.0.10")
    ap.add_argument("--cert", required=True)
    ap.add_argument("--key", required=True)
    ap.add_argument("--ready", help="file to create once every port is bound")
    ap.add_argument("--relay-timeout", type=float, default=70.0, help="seconds a relayed command waits")
    args = ap.parse_args()
    cloud = Cloud(args)
    srv = TLSServer((args.ip, 443), Handler)
    srv.cloud, srv.ctx = cloud, ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    srv.ctx.load_cert_chain(args.cert, args.key)
    broker = socket.create_server((args.ip, 1883))
    threading.Thread(target=broker_port, args=(broker,), daemon=True).start()
    threading.Thread(target=cloud.probe, daemon=True).start()
    print(f"cloud on https://{args.ip}:443 ({API_HOST}, {UPDATES_HOST}), tcp {args.ip}:1883", flush=True)
    if args.ready:
        open(args.ready, "w").close()
    srv.serve_forever()


if __name__ == "__main__":
    main()
