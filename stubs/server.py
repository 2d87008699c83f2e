#!/usr/bin/env python3
"""Replacement for the conference server, run on this machine: python3 stubs/server.py PORT

Serves the event in stubs/event.json and keeps what the app posts in memory. Each answer is
computed from that state; user_id / user_password are checked as the app sends them. What it keeps,
and each login PIN (standing in for the e-mail that would carry it), is printed on its output.
"""
import json
import random
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

EVENT = json.loads((Path(__file__).parent / "event.json").read_text(encoding="utf-8"))
PARTICIPANTS = {p["id"]: p for p in EVENT["participants"]}
lock = threading.Lock()
users = {}  # id -> {"password", "participant"}: anonymous users have no participant
pins = {}  # e-mail -> PIN
kept = {"crash": [], "settings": [], "rating": [], "questions": [], "discussion": [], "support": [], "messages": []}
read_news = {}  # user id -> ids of the news read
answers = {}  # (user id, survey id, question id) -> answers


def log(*words):
    print(*words, flush=True)


def public(participant):
    return {k: v for k, v in participant.items() if k != "email"}


def keep(kind, record):
    record = dict(record, id=len(kept[kind]) + 1, time=time.strftime("%H:%M"))
    kept[kind].append(record)
    log("kept", kind, json.dumps(record, ensure_ascii=False))
    return record


def register(body):
    user_id = 100000 + len(users) + 1
    users[user_id] = {"password": secrets.token_hex(8), "participant": None, "token": body.get("token")}
    return {"id": user_id, "password": users[user_id]["password"]}


def login(body):
    email = body.get("email", "")
    participant = next((p for p in PARTICIPANTS.values() if p["email"] == email), None)
    if participant is None:
        return {"found": False}
    if "password" not in body:
        pins[email] = "%04d" % random.randrange(10000)
        log("PIN", email, pins[email])
        return {"found": True}
    if pins.get(email) != body["password"]:
        return {"found": False}
    del pins[email]
    users.pop(int(body.get("anonymous_id") or 0), None)
    users[participant["id"]] = {"password": secrets.token_hex(16), "participant": participant["id"]}
    return {"found": True, "hash": users[participant["id"]]["password"], "id": participant["id"]}


def networking_of(user_id):
    participant = PARTICIPANTS.get(users[user_id]["participant"])
    return bool(participant and participant["networking"])


def between(a, b):
    return [m for m in kept["messages"] if {m["id_sender"], m["id_receiver"]} == {a, b}]


def conversations(user_id):
    others = {}
    for m in kept["messages"]:
        if user_id in (m["id_sender"], m["id_receiver"]):
            other = m["id_receiver"] if m["id_sender"] == user_id else m["id_sender"]
            others[other] = m["text"]
    return {"access": True, "conversations": [
        {"participant": public(PARTICIPANTS[o]), "text": t} for o, t in others.items() if o in PARTICIPANTS]}


def messages(user_id, body):
    other = PARTICIPANTS.get(int(body.get("receiver_id", 0)))
    if other is None:
        return {"access": False}
    after = int(body.get("id", 0))
    return {"access": True, "networking": networking_of(user_id), "participant": public(other),
            "messages": [m for m in between(user_id, other["id"]) if m["id"] > after]}


def message(user_id, body):
    other = PARTICIPANTS.get(int(body.get("receiver_id", 0)))
    if other is None or not networking_of(user_id) or not other["networking"]:
        return {"access": False}
    keep("messages", {"id_sender": user_id, "id_receiver": other["id"], "text": body["text"]})
    return {"access": True}


def chat(kind, user_id, body):
    key = body.get("presentation_id", 0) if kind != "support" else user_id
    if body.get("text"):
        keep(kind, {"key": key, "user_id": user_id, "text": body["text"]})
    return {"access": True, "messages": [m for m in kept[kind] if m["key"] == key]}


def survey(user_id, survey_id, body):
    found = next((s for s in EVENT["surveys"] if str(s["id"]) == survey_id), None)
    if found is None:
        return {"access": False}
    questions = found["questions"]
    index = 0
    if "question_id" in body:
        index = next(i for i, q in enumerate(questions) if str(q["id"]) == str(body["question_id"]))
        if "answers" in body:
            answers[(user_id, survey_id, index)] = body["answers"]
            log("kept", "answers", json.dumps({"user_id": user_id, "survey": survey_id, "question": questions[index]["id"], "answers": body["answers"]}))
            index = min(index + 1, len(questions) - 1)
        else:
            index = max(index - 1, 0)
    question = dict(questions[index], order=index + 1)
    given = answers.get((user_id, survey_id, index), [])
    question["options"] = [dict(o, checked=str(o["id"]) in map(str, given)) for o in question.get("options", [])]
    if question["type"] == "text":
        question["answer"] = given[0] if given else None
    return {"access": True, "question": question, "has_next": index + 1 < len(questions)}


def answer(path, body):
    """The answer to a request, or None for a user whose credentials do not match."""
    if path == "registration":
        return register(body)
    if path == "login":
        return login(body)
    user_id = int(body.get("user_id") or 0)
    if path == "crash":
        keep("crash", {"user_id": user_id, "error": body.get("error", "")})
        return {}
    user = users.get(user_id)
    if user is None or user["password"] != body.get("user_password"):
        return None
    if path == "update":
        return {k: EVENT[k] for k in ("days", "halls", "sessions", "tags", "presentations")} | {
            "participants": [public(p) for p in EVENT["participants"]],
            "html": [{k: page[k] for k in ("name", "title_1", "title_2", "zoom")} for page in EVENT["html"]]}
    if path == "html":
        page = next(p for p in EVENT["html"] if p["name"] == body.get("name"))
        return {"text_1": page["text_1"], "text_2": page["text_2"]}
    if path == "counters":
        counts = {"access": True}
        if body.get("news"):
            counts["news"] = len([n for n in EVENT["news"] if n["id"] not in read_news.get(user_id, set())])
        if body.get("support"):
            counts["support"] = len([m for m in kept["support"] if m["key"] == user_id])
        return counts
    if path == "news":
        read_news[user_id] = {n["id"] for n in EVENT["news"]}
        return {"access": True, "news": EVENT["news"]}
    if path == "unregistration":
        del users[user_id]
        log("kept", "unregistration", user_id)
        return {"access": True}
    if path == "participant/settings":
        keep("settings", {"user_id": user_id, "language": body.get("language")})
        return {"access": True}
    if path == "rating":
        keep("rating", {"user_id": user_id, "presentation_id": body["presentation_id"], "rating": body["rating"]})
        return {"access": True}
    if path in ("questions", "discussion", "support"):
        return chat(path, user_id, body)
    if path == "networking/conversations":
        return conversations(user_id)
    if path == "networking/participants":
        return {"access": True, "participants": [public(p) for p in EVENT["participants"] if p["networking"]]}
    if path == "networking/messages":
        return messages(user_id, body)
    if path == "networking/message":
        return message(user_id, body)
    if path == "surveys":
        return {"access": True, "surveys": [{k: s[k] for k in ("id", "name", "is_game")} | {"count": len(s["questions"])}
                                            for s in EVENT["surveys"]]}
    if path.startswith("survey/"):
        return survey(user_id, path[len("survey/"):], body)
    return {"access": False}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        with lock:
            result = answer(self.path.strip("/"), body)
        data = json.dumps(result if result is not None else {"access": False}, ensure_ascii=False).encode()
        # Requests the app reads no "access" from fail outright for an unknown user.
        refused = result is None and self.path.strip("/") in ("update", "html")
        self.send_response(403 if refused else 200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    log("listening", server.server_address[1])
    server.serve_forever()
