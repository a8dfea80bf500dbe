#!/usr/bin/env python3
"""Stand-in for the app's own server (getListPages.php, getDetailPages.php under /vmedia/API/)
and for YouTube's Data API v3 search (/youtube/v3/search), with the small sample sites that
its page records point at (/sites/). It answers from the files under stubs/data and stubs/sites.
Usage: python3 stubs/server.py [port]  (127.0.0.1, port 8089 by default)."""
import json
import os
import sys
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


def load(name):
    with open(os.path.join(HERE, "data", name), encoding="utf-8") as f:
        return json.load(f)


def list_pages(query):
    category = int(query.get("Category", ["-1"])[0])
    langs = query.get("Lang", [""])[0]
    return [p for p in load("pages.json") if p["category"] == category and p["lang"] in langs]


def detail_pages(query):
    php_id = int(query.get("PHP_ID", ["-1"])[0])
    return [p for p in load("parsers.json") if p["php_id"] == php_id][:1]


def search(query):
    if not query.get("key"):
        return 400, {"error": {"code": 400, "message": "The request is missing a valid API key."}}
    words = query.get("q", [""])[0].lower().split()
    count = int(query.get("maxResults", ["5"])[0])
    items = []
    for video in load("videos.json"):
        text = (video["title"] + " " + video["description"]).lower()
        if all(word in text for word in words):
            items.append({"kind": "youtube#searchResult",
                          "id": {"kind": "youtube#video", "videoId": video["id"]},
                          "snippet": {"title": video["title"], "description": video["description"],
                                      "thumbnails": {"default": {"url": video["thumb"]}},
                                      "publishedAt": video["publishedAt"]}})
    return 200, {"kind": "youtube#searchListResponse", "items": items[:count]}


class Handler(SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=HERE, **kwargs)

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path == "/vmedia/API/getListPages.php":
            self.answer(200, list_pages(query))
        elif url.path == "/vmedia/API/getDetailPages.php":
            self.answer(200, detail_pages(query))
        elif url.path == "/youtube/v3/search":
            self.answer(*search(query))
        elif url.path.startswith("/sites/"):
            super().do_GET()
        else:
            self.send_error(404)

    def answer(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
