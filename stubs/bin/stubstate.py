# Shared helpers of the stand-ins in stubs/ (state folder, JSON state, request log); not a real tool.
import contextlib, fcntl, json, os, random, shlex, signal, subprocess, time, uuid

HOME = os.environ.get('DEVSCENARIO_STUB_HOME') or os.path.join(
    os.environ.get('TMPDIR') or '/tmp', 'devscenario-stubs')
STATE = os.path.join(HOME, 'state.json')
LOG = os.path.join(HOME, 'stubs.log')


def log(tool, *parts):
    os.makedirs(HOME, exist_ok=True)
    text = ' '.join(shlex.join(p) if isinstance(p, list) else str(p) for p in parts if p != '')
    with open(LOG, 'a') as f:
        f.write('%s %s %s\n' % (time.strftime('%Y-%m-%dT%H:%M:%S'), tool, text.replace('\n', '\\n')))


def _fresh():
    def sim(name, state):
        return {'udid': str(uuid.uuid4()).upper(), 'name': name, 'state': state,
                'runtime': 'iOS 18.0', 'apps': {}, 'privacy': {}, 'appearance': 'light',
                'location': None, 'urls': []}
    return {'simulators': [sim('iPhone 16', 'Booted'), sim('iPhone SE (3rd generation)', 'Shutdown')],
            'devices': [{'udid': '00008110-%016X' % random.getrandbits(64), 'name': 'Test iPhone',
                         'identifier': str(uuid.uuid4()).upper(), 'tunnelState': 'connected',
                         'tunnelIPAddress': '127.0.0.1'}]}


def _write(st):
    with open(STATE + '.tmp', 'w') as f:
        json.dump(st, f, indent=1)
    os.replace(STATE + '.tmp', STATE)


@contextlib.contextmanager
def state():
    # Locked read-modify-write of state.json (created on first use); not saved if the body fails.
    os.makedirs(HOME, exist_ok=True)
    with open(STATE + '.lock', 'w') as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        if not os.path.exists(STATE):
            _write(_fresh())
        with open(STATE) as f:
            st = json.load(f)
        yield st
        _write(st)


def find(devices, ref):
    return next((d for d in devices if (d.get('state') == 'Booted' if ref == 'booted'
                                        else ref.upper() in (d['udid'], d.get('identifier')))), None)


def device_dir(udid, *sub):
    return os.path.join(HOME, 'devices', udid, *sub)


def _command(pid):
    # The command line of process pid ('' once it is gone or a zombie).
    try:
        with open('/proc/%d/cmdline' % pid, 'rb') as f:
            return f.read().replace(b'\0', b' ').decode('utf-8', 'replace')
    except OSError:
        pass
    try:
        out = subprocess.run(['ps', '-o', 'command=', '-p', str(pid)], capture_output=True, text=True).stdout
    except OSError:
        return ''
    return '' if '<defunct>' in out else out


def end_runner(st, udid):
    # Ends the runner that xcodebuild started for udid, if it still runs, and waits until it has gone.
    pid = st.setdefault('runners', {}).pop(udid, {}).get('pid')
    alive = lambda: pid and 'runner.py' in _command(pid) and udid.upper() in _command(pid).upper()
    if alive():
        os.kill(pid, signal.SIGTERM)
        log('runner(%s)' % udid, 'ended (pid %d) for a new run or a terminate' % pid)
    for _ in range(100):
        if not alive():
            return
        time.sleep(0.05)
