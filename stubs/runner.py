#!/usr/bin/env python3
# Stand-in for the device-side UI-test runner (and, with --token, the in-app SDK): a small HTTP
# server over a JSON view hierarchy kept in memory; not the real runner or SDK.
import argparse, json, os, signal, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
sys.dont_write_bytecode = True
HERE = os.path.dirname(os.path.realpath(__file__))
sys.path.insert(0, os.path.join(HERE, 'bin'))
import stubstate as S

ap = argparse.ArgumentParser()
for name, default in (('host', '127.0.0.1'), ('port', None), ('udid', ''), ('version', '0'), ('token', None),
                      ('hierarchy', os.path.join(HERE, 'hierarchy.json'))):
    ap.add_argument('--' + name, default=default, required=name == 'port')
A = ap.parse_args()
if A.host not in ('127.0.0.1', 'localhost'):
    sys.exit('runner stand-in binds loopback only, not %s' % A.host)
with open(A.hierarchy) as f:
    NODES = json.load(f)
LOCK, STORE = threading.Lock(), {'orientation': 'portrait', 'systemProperties': {}}
TURNS = ('portrait', 'portraitUpsideDown', 'landscapeLeft', 'landscapeRight')
TAG = 'runner(%s%s)' % (A.udid, ', in-app SDK' if A.token else '')


class Fail(Exception):
    pass


def hit(b):
    try:
        x, y = float(b['x']), float(b['y'])
    except (KeyError, TypeError, ValueError):
        raise Fail(400, 'x and y must be numbers')
    for n in reversed(NODES[1:]):  # later nodes lie deeper / on top
        f = n['frame']
        if f['x'] <= x < f['x'] + f['width'] and f['y'] <= y < f['y'] + f['height']:
            return n
    raise Fail(404, 'no element at %g,%g' % (x, y))


def route(method, path, b):
    if method == 'GET' and path == '/status':
        v = {'ready': True, 'driver': 'DevScenarioDriver', 'version': A.version, 'udid': A.udid}
        return {'value': dict(v, token=A.token) if A.token else v}
    if method == 'GET' and path == '/viewHierarchy':
        return NODES
    if method == 'GET' and path in ('/orientation', '/systemProperties'):
        return {'value': STORE[path[1:]]}
    if method != 'POST':
        raise Fail(404, 'unknown endpoint %s %s' % (method, path))
    if path in ('/tap', '/longPress'):
        n = hit(b)
        if path == '/tap' and n['elementType'] == 40:
            n['value'] = '0' if n['value'] == '1' else '1'
        if path == '/tap' and n['elementType'] == 49:
            for m in NODES:
                m['focused'] = m is n
        return {'value': {'identifier': n['identifier'], 'elementType': n['elementType']}}
    elif path == '/typeText':
        n = next((n for n in NODES if n['focused'] and n['elementType'] == 49), None)
        if not n or not isinstance(b.get('text'), str):
            raise Fail(400, 'no focused text field' if not n else 'text must be a string')
        n['value'] = n['text'] = n['value'] + b['text']
        return {'value': {'identifier': n['identifier'], 'value': n['value']}}
    elif path in ('/swipe', '/pinch', '/orientation', '/systemProperties'):
        if path == '/orientation':
            if b.get('orientation') not in TURNS:
                raise Fail(400, 'orientation must be one of ' + ', '.join(TURNS))
            STORE['orientation'] = b['orientation']
        if path == '/systemProperties':
            STORE['systemProperties'].update({k: str(v) for k, v in b.items()})
        return {'value': None}
    elif path == '/appAction':
        if not A.token:
            raise Fail(404, 'no app actions in the runner')
        if not isinstance(b.get('params', {}), dict):
            raise Fail(400, '"params" must be an object')
        out = {k: str(v) for k, v in b.get('params', {}).items()}
        return dict(out, action=str(b.get('name')), status='done', timeoutMs=str(b.get('timeoutMs')))
    raise Fail(404, 'unknown endpoint POST ' + path)


class Handler(BaseHTTPRequestHandler):
    def __getattr__(self, name):  # do_GET, do_POST and every other method
        if not name.startswith('do_'):
            raise AttributeError(name)
        return lambda: self.answer(name[3:])

    def answer(self, method):
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8', 'replace')
        S.log(TAG, method, self.path, raw)
        try:
            b = json.loads(raw) if raw.strip() else {}
        except ValueError:
            b = None
        with LOCK:
            try:
                if not isinstance(b, dict):
                    raise Fail(400, 'malformed JSON body: an object is expected')
                code, out = 200, route(method, self.path.split('?')[0], b)
            except Fail as e:
                code, out = e.args[0], {'error': e.args[1]}
            data = json.dumps(out).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
try:
    server = ThreadingHTTPServer(('127.0.0.1', int(A.port)), Handler)
except OSError as e:
    sys.exit('runner stand-in cannot listen on 127.0.0.1:%s: %s' % (A.port, e))
S.log(TAG, 'listening on 127.0.0.1:%s, version %s' % (A.port, A.version))
print('DevScenarioDriver stand-in listening on http://127.0.0.1:%s' % A.port, flush=True)
try:
    server.serve_forever()
except KeyboardInterrupt:
    pass
finally:
    server.server_close()
    S.log(TAG, 'stopped')
