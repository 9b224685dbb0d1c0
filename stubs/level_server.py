# Stand-in for the game's level and score servers (www.game.example and www.scores.example),
# which are not to be had. GET /levels/<name> serves the level file <name>.lvl from a folder;
# GET /skore.php?name=<player>&score=<n> records the score and answers with the player's place
# among the scores recorded so far. Usage: python3 level_server.py [folder] [port]
import os
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, HTTPServer

folder = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), 'levels')
port = int(sys.argv[2]) if len(sys.argv) > 2 else 80
scores = []


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        self.send_response(code)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path.startswith('/levels/'):
            name = os.path.basename(urllib.parse.unquote(url.path[len('/levels/'):]))
            path = os.path.join(folder, name + '.lvl')
            if name and os.path.isfile(path):
                with open(path, 'rb') as f:
                    self.reply(200, f.read())
            else:
                self.reply(404, b'')
        elif url.path == '/skore.php':
            query = urllib.parse.parse_qs(url.query)
            try:
                name, score = query['name'][0], int(query['score'][0])
            except (KeyError, ValueError):
                self.reply(400, b'')
                return
            scores.append((score, name))
            place = 1 + sum(1 for s, n in scores if s > score)
            self.reply(200, ('%s: %d. of %d' % (name, place, len(scores))).encode())
        else:
            self.reply(404, b'')


HTTPServer(('127.0.0.1', port), Handler).serve_forever()
