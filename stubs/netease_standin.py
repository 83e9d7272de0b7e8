#!/usr/bin/env python3
"""Stand-in for the outside servers the app talks to, for runs and tests on this machine: the NetEase sign-in
service (POST /login), the NetEase developer data API (under /api/) and an OpenAI-style AI service
(POST /ai/v1/chat/completions). HTTPS on 127.0.0.1 with stubs/localhost.pem, which stubs/truststore.p12 trusts.
Everything it answers comes from the JSON data file it is given (stubs/sample-data.json is a sample) and from
what it receives. Usage: netease_standin.py PORT DATA_FILE"""
import datetime, json, os, re, secrets, ssl, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(sys.argv[2], encoding="utf-8"))
SESSIONS = {}  # NTES_SESS token -> account
LOGIN_UNKNOWN_ACCOUNT, LOGIN_WRONG_PASSWORD, LOGIN_OK = 420, 413, 201


def day(offset):
    return (datetime.date.today() - datetime.timedelta(days=offset)).strftime("%Y%m%d")


def page(rows, query):
    start = int(query.get("start", "0"))
    return rows[start:start + int(query.get("span", str(len(rows))))]


def day_rows(account, platform, query):
    ids = query.get("item_list_str", "").split(",")
    first, last = query["start_date"], query["end_date"]
    rows = []
    for work in account["works"]:
        if work["platform"] == platform and work["item_id"] in ids:
            for offset, downloads, buyers, diamonds, active, refund in work["days"]:
                if first <= day(offset) <= last:
                    rows.append({"iid": work["item_id"], "dateid": day(offset), "download_num": downloads,
                                 "cnt_buy": buyers, "diamond": diamonds, "DAU": active, "refund_rate": refund})
    return sorted(rows, key=lambda row: row["dateid"])


def api(account, path, query):
    """The data for one API path, or None where the path or list is unknown."""
    works = account["works"]
    if path == "users/me":
        return {key: account[key] for key in ("nickname", "level", "onsale_item_count", "income")}
    if path.startswith("items/categories/"):
        platform = path.rsplit("/", 1)[1]
        return {"item": page([{key: work[key] for key in ("item_id", "item_name", "online_time", "price", "price_type", "status")}
                              for work in works if work["platform"] == platform], query)}
    if path == "goods/pe/summary":
        return {"items": page([{"item_id": w["item_id"], "item_name": w["item_name"]} for w in works if w["platform"] == "pe_lobby"], query)}
    if path == "data_analysis/day_detail/":
        return {"data": page(day_rows(account, query["platform"], query), query)}
    if path == "data_analysis/goods/day_detail/" and query.get("mc_type") == "1":
        return {"data": page(day_rows(account, "pe_lobby", query), query)}
    if path in ("square/us_rank_list/", "square/rank_list/") and query.get("type") in DATA["ranks"]:
        return {"data": page(DATA["ranks"][query["type"]], query)}
    if path == "incomes" and query.get("platform") in account["incomes"]:
        return {"incomes": account["incomes"][query["platform"]]}
    return None


def ai_reply(prompt):
    works = re.findall(r"作品(\d+): [^\n]*?下载变化=(-?[\d.]+)%", prompt)
    question = re.search(r"用户问题：(.*)", prompt)
    text = f"收到 {len(prompt)} 字的汇总，含 {len(works)} 个作品。"
    if works:
        best = max(works, key=lambda w: float(w[1]))
        text += f"下载变化最大的是作品{best[0]}（{best[1]}%）。"
    if question:
        text += f"关于“{question.group(1)}”：请结合上面的变化判断。"
    return text


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, headers=()):
        raw = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(raw)

    def body(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"{}")

    def do_POST(self):
        url = urlparse(self.path)
        if url.path == "/login":
            sent = self.body()
            account = next((a for a in DATA["accounts"] if a["email"] == sent.get("email")), None)
            if account is None:
                return self.answer(200, {"ret": LOGIN_UNKNOWN_ACCOUNT})
            if account["password"] != sent.get("password"):
                return self.answer(200, {"ret": LOGIN_WRONG_PASSWORD, "dt": "password"})
            token = secrets.token_hex(16)
            SESSIONS[token] = account
            return self.answer(200, {"ret": LOGIN_OK}, [("Set-Cookie", f"NTES_SESS={token}; Path=/; Secure; HttpOnly")])
        if url.path == "/ai/v1/chat/completions":
            if self.headers.get("Authorization") not in [f"Bearer {key}" for key in DATA["ai_keys"]]:
                return self.answer(401, {"error": {"message": "invalid api key"}})
            prompt = "\n".join(m.get("content", "") for m in self.body().get("messages", []))
            return self.answer(200, {"choices": [{"message": {"role": "assistant", "content": ai_reply(prompt)}}]})
        self.answer(404, {"error": "not found"})

    def do_GET(self):
        url = urlparse(self.path)
        if not url.path.startswith("/api/"):
            return self.answer(404, {"error": "not found"})
        cookies = dict(part.strip().split("=", 1) for part in self.headers.get("Cookie", "").split(";") if "=" in part)
        account = SESSIONS.get(cookies.get("NTES_SESS"))
        if account is None:
            return self.answer(200, {"status": "401", "msg": "未登录"})
        data = api(account, url.path[len("/api/"):], {k: v[0] for k, v in parse_qs(url.query).items()})
        if data is None:
            return self.answer(200, {"status": "404", "msg": "unknown path or list"})
        self.answer(200, {"status": "200", "data": data})

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(os.path.dirname(os.path.abspath(__file__)), "localhost.pem"))
server.socket = context.wrap_socket(server.socket, server_side=True)
print(f"stand-in ready on https://127.0.0.1:{sys.argv[1]}", flush=True)
server.serve_forever()
