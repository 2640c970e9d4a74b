#!/usr/bin/env python3
"""Stand-in for the notes server that the app talks to (the real one can't be had here).

Python 3, standard library only. It does the real work of each action that the app's ApiClient
calls: sessions by cookie, a CSRF token checked on every POST (header X-CSRF-Token), arithmetic
captcha questions, RFC 6238 TOTP two-factor verify and bind with recovery codes, password change,
one-time web-login codes for qr_login_confirm, and notes kept per user in memory.

    python3 stubs/notes_server.py PORT --user NAME:PASSWORD[:OPTION...] [--user ...] [--captcha]

OPTION is `bind` (must bind 2FA at the next login), `totp=BASE32SECRET` (2FA bound to that secret)
or `change` (must change the password). It listens on 127.0.0.1:PORT; the app's server address is
http://127.0.0.1:PORT/. At start it prints the QR payload of a web-login code, jsbqr1://HOST/CODE.
"""
import argparse
import base64
import hashlib
import hmac
import json
import random
import secrets
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HOST = "127.0.0.1"
COOKIE = "NOTESSID"
# The answer to a 2FA call when there is no pending login of the right kind.
RELOGIN = dict(ok=False, need_relogin=True, error="登录状态已失效，请重新登录")


class HttpError(Exception):
    def __init__(self, status, error, **extra):
        super().__init__(error)
        self.status, self.body = status, dict(error=error, **extra)


def totp(secret, at=None, step=30):
    key = base64.b32decode(secret.upper() + "=" * (-len(secret) % 8))
    counter = int((time.time() if at is None else at) // step)
    digest = hmac.new(key, struct.pack(">Q", counter), hashlib.sha1).digest()
    offset = digest[-1] & 0x0F
    value = struct.unpack(">I", digest[offset:offset + 4])[0] & 0x7FFFFFFF
    return "%06d" % (value % 1000000)


def totp_ok(secret, code):
    now = time.time()
    return any(hmac.compare_digest(totp(secret, now + d * 30), code) for d in (-1, 0, 1))


class Store:
    def __init__(self, users, captcha):
        self.lock = threading.Lock()
        self.users = users
        self.captcha = captcha
        self.sessions = {}
        self.notes = {name: {} for name in users}
        self.next_id = 1
        self.seq = 0
        self.web_codes = {secrets.token_urlsafe(12)}

    # ---------- sessions and sign-in ----------

    def new_captcha(self, session):
        a, b = random.randint(1, 20), random.randint(1, 20)
        op = random.choice("+-×")
        session["captcha"] = str(a + b if op == "+" else a - b if op == "-" else a * b)
        return "%d %s %d = ?" % (a, op, b)

    def bootstrap(self, s, p):
        question = self.new_captcha(s) if self.captcha else ""
        return dict(ok=True, csrf_token=s["csrf"], logged_in=s.get("user") is not None,
                    captcha_enabled=self.captcha, captcha_question=question)

    def mobile_login(self, s, p):
        if self.captcha:
            expected, s["captcha"] = s.get("captcha"), None
            if not expected or p.get("captcha", "").strip() != expected:
                return dict(ok=False, error="验证码错误", need_captcha=True,
                            captcha_question=self.new_captcha(s))
        name, user = p.get("username", ""), self.users.get(p.get("username", ""))
        if user is None or not hmac.compare_digest(user["password"], p.get("password", "")):
            failed = dict(ok=False, error="用户名或密码错误")
            if self.captcha:
                failed.update(need_captcha=True, captcha_question=self.new_captcha(s))
            return failed
        s["user"] = None
        if user["bind"] or user["secret"]:
            s["pending"] = name
            s["bind_secret"] = None
            return dict(ok=False, need_2fa=True, twofa_mode="bind" if user["bind"] else "verify",
                        csrf_token=s["csrf"])
        return self.signed_in(s, name)

    def signed_in(self, s, name, **extra):
        s["user"], s["pending"] = name, None
        s["csrf"] = secrets.token_hex(16)
        return dict(ok=True, must_change_password=self.users[name]["change"], csrf_token=s["csrf"],
                    **extra)

    def pending(self, s, bind):
        name = s.get("pending")
        if name is None or self.users[name]["bind"] != bind:
            return None
        return name

    def mobile_2fa_info(self, s, p):
        name = self.pending(s, bind=True)
        if name is None:
            return RELOGIN
        s["bind_secret"] = s.get("bind_secret") or base64.b32encode(secrets.token_bytes(10)).decode()
        uri = "otpauth://totp/Notes:%s?secret=%s&issuer=Notes" % (name, s["bind_secret"])
        return dict(ok=True, secret=s["bind_secret"], otpauth_uri=uri)

    def mobile_verify_2fa(self, s, p):
        name = self.pending(s, bind=False)
        if name is None:
            return RELOGIN
        user, code = self.users[name], p.get("code", "").strip()
        if code in user["recovery"]:
            user["recovery"].remove(code)
        elif not totp_ok(user["secret"], code):
            return dict(ok=False, error="验证码错误")
        return self.signed_in(s, name)

    def mobile_bind_2fa(self, s, p):
        name = self.pending(s, bind=True)
        if name is None or not s.get("bind_secret"):
            return RELOGIN
        if not totp_ok(s["bind_secret"], p.get("code", "").strip()):
            return dict(ok=False, error="验证码错误")
        user = self.users[name]
        user.update(secret=s["bind_secret"], bind=False)
        user["recovery"] = [secrets.token_hex(4) for _ in range(8)]
        return self.signed_in(s, name, recovery_codes=list(user["recovery"]))

    def mobile_logout(self, s, p):
        s.update(user=None, pending=None)
        return dict(ok=True)

    def user_of(self, s):
        if s.get("user") is None:
            raise HttpError(401, "未登录或登录已过期")
        return s["user"]

    def changePassword(self, s, p):
        user = self.users[self.user_of(s)]
        if not hmac.compare_digest(user["password"], p.get("old_password", "")):
            raise HttpError(400, "当前密码错误")
        new = p.get("new_password", "")
        if not new or new == user["password"]:
            raise HttpError(400, "新密码无效")
        user.update(password=new, change=False)
        return dict(ok=True)

    def qr_login_confirm(self, s, p):
        self.user_of(s)
        code = p.get("code", "")
        if p.get("app_host", "").lower() != HOST or code not in self.web_codes:
            return dict(ok=False, error="二维码无效或已使用")
        self.web_codes.discard(code)
        return dict(ok=True)

    # ---------- notes ----------

    def notes_of(self, s):
        name = self.user_of(s)
        if self.users[name]["change"]:
            raise HttpError(403, "请先修改密码", need_change_password=True)
        return self.notes[name]

    def note(self, s, p):
        note = self.notes_of(s).get(int(p.get("id", "0") or 0))
        if note is None:
            raise HttpError(404, "笔记不存在")
        return note

    @staticmethod
    def summary(n):
        return dict(id=n["id"], title=n["title"], preview=n["content"][:100],
                    is_pinned=1 if n["pinned"] else 0, created_at=n["created_at"],
                    updated_at=n["updated_at"])

    def listed(self, notes, sort="updated"):
        key = "created_seq" if sort == "created" else "updated_seq"
        ordered = sorted(notes, key=lambda n: (not n["pinned"], -n[key]))
        return [self.summary(n) for n in ordered]

    def list(self, s, p):
        notes = self.listed(self.notes_of(s).values(), p.get("sort", "updated"))
        page = max(1, int(p.get("page", "1") or 1))
        return dict(notes=notes[(page - 1) * 50:page * 50], page=page, total=len(notes))

    def search(self, s, p):
        kw = p.get("keyword", "").strip().lower()
        found = [n for n in self.notes_of(s).values()
                 if kw in n["title"].lower() or kw in n["content"].lower()]
        return dict(notes=self.listed(found))

    def get(self, s, p):
        note = self.note(s, p)
        return dict(self.summary(note), content=note["content"])

    def stamp(self, note, created=False):
        self.seq += 1
        now = time.strftime("%Y-%m-%d %H:%M:%S")
        note.update(updated_seq=self.seq, updated_at=now)
        if created:
            note.update(created_seq=self.seq, created_at=now)

    def save(self, s, p):
        title = p.get("title", "").strip()
        if not title:
            raise HttpError(400, "标题不能为空")
        if p.get("id"):
            note = self.note(s, p)
            note.update(title=title, content=p.get("content", ""))
            self.stamp(note)
        else:
            note = dict(id=self.next_id, title=title, content=p.get("content", ""), pinned=False)
            self.next_id += 1
            self.stamp(note, created=True)
            self.notes_of(s)[note["id"]] = note
        return dict(ok=True, id=note["id"])

    def delete(self, s, p):
        del self.notes_of(s)[self.note(s, p)["id"]]
        return dict(ok=True)

    def togglePin(self, s, p):
        note = self.note(s, p)
        note["pinned"] = p.get("pinned") == "1"
        return dict(ok=True, is_pinned=1 if note["pinned"] else 0)


GET_ACTIONS = {"bootstrap", "list", "search", "get"}
POST_ACTIONS = {"mobile_login", "mobile_logout", "mobile_2fa_info", "mobile_verify_2fa",
                "mobile_bind_2fa", "changePassword", "qr_login_confirm", "save", "delete",
                "togglePin"}


class Handler(BaseHTTPRequestHandler):
    store = None

    def do_GET(self):
        self.handle_action("GET", urlsplit(self.path).query)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.handle_action("POST", self.rfile.read(length).decode("utf-8"))

    def handle_action(self, method, query):
        params = {k: v[0] for k, v in parse_qs(query, keep_blank_values=True).items()}
        action = params.get("action", "")
        cookies = dict(part.strip().split("=", 1) for part in (self.headers.get("Cookie") or "")
                       .split(";") if "=" in part)
        headers = []
        with self.store.lock:
            sid = cookies.get(COOKIE)
            if sid not in self.store.sessions:
                sid = secrets.token_hex(16)
                self.store.sessions[sid] = dict(csrf=secrets.token_hex(16))
                headers.append(("Set-Cookie", "%s=%s; Path=/; HttpOnly" % (COOKIE, sid)))
            session = self.store.sessions[sid]
            try:
                allowed = GET_ACTIONS if method == "GET" else POST_ACTIONS
                if action not in allowed:
                    raise HttpError(400, "未知操作：%s" % action)
                if method == "POST" and not hmac.compare_digest(
                        self.headers.get("X-CSRF-Token", ""), session["csrf"]):
                    raise HttpError(403, "CSRF 校验失败，请刷新后重试")
                status, body = 200, getattr(self.store, action)(session, params)
                if action == "mobile_logout":
                    del self.store.sessions[sid]
                    headers.append(("Set-Cookie", "%s=; Path=/; Max-Age=0" % COOKIE))
            except HttpError as e:
                status, body = e.status, e.body
            except ValueError:
                status, body = 400, dict(error="参数错误")
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def parse_user(spec):
    parts = spec.split(":")
    if len(parts) < 2 or not parts[0] or not parts[1]:
        raise argparse.ArgumentTypeError("expected NAME:PASSWORD[:OPTION...], got %r" % spec)
    user = dict(password=parts[1], bind=False, secret="", change=False, recovery=[])
    for option in parts[2:]:
        if option == "bind":
            user["bind"] = True
        elif option == "change":
            user["change"] = True
        elif option.startswith("totp="):
            user["secret"] = option[5:]
            totp(user["secret"])  # rejects a secret that is not base32
        else:
            raise argparse.ArgumentTypeError("unknown option %r" % option)
    return parts[0], user


def main():
    parser = argparse.ArgumentParser(description="Stand-in notes server for the app.")
    parser.add_argument("port", type=int)
    parser.add_argument("--user", type=parse_user, action="append", required=True,
                        help="NAME:PASSWORD[:bind|:totp=BASE32SECRET|:change]")
    parser.add_argument("--captcha", action="store_true", help="turn the login captcha on")
    args = parser.parse_args()
    Handler.store = Store(dict(args.user), args.captcha)
    server = ThreadingHTTPServer((HOST, args.port), Handler)
    print("notes server on http://%s:%d/" % (HOST, server.server_address[1]), flush=True)
    for code in Handler.store.web_codes:
        print("web login QR payload: jsbqr1://%s/%s" % (HOST, code), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
