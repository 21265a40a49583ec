#!/usr/bin/env python3
# A small working stand-in for the content server of the quickandeasy reader app
# (de.dorvaza.quickandeasy). The real server can't be had here, so this one computes every
# answer from the data folder and the request: login with the product catalogue, update checks,
# product files (a SQLite product database built from XHTML pages, plus extra files), RSS feeds,
# statics, icons and description pages.
#
#   python3 stubs/server/server.py [--port 8765] [--data DIR]      (run from /work/main)
#
# Data folder (default: data/ next to this file):
#   server.json                      appSecret, search roles, term column
#   users.json                       [{login, password, userdata{}, products[ids]}]
#   products/<id>/product.json       display, subdisplay, version, versionDisplay, [validTo yyyyMMdd],
#                                    type, position, category, categorySort, classification,
#                                    order[pagenames], [artNr{pagename: module ids}], [toc[...]]
#   products/<id>/pages/<name>.xhtml one well-formed XHTML page each
#   products/<id>/files/**           extra files, installed by the app under the same relative path
#   products/<id>/icon.png, description.html
#   feeds/<id>/feed.json, feed.css, icon.png   (items dated daysAgo days before the request)
#   statics/<name>, forgot-password.html
import argparse
import datetime
import email.utils
import hashlib
import json
import math
import mimetypes
import os
import re
import sqlite3
import unicodedata
import zlib
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit
from xml.sax.saxutils import escape

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
AUTH_TZ = datetime.timezone(datetime.timedelta(hours=2))  # AuthKey: date in fixed GMT+02:00
ID_RE = re.compile(r'[A-Za-z0-9]+')  # ids end up in table names


def md5u(data):
    """Hasher.hash(...).toUpperCase(): MD5 as uppercase hex."""
    return hashlib.md5(data.encode('utf-8') if isinstance(data, str) else data).hexdigest().upper()


def load_json(*parts):
    with open(os.path.join(DATA, *parts), encoding='utf-8') as f:
        return json.load(f)


def read_bytes(*parts):
    path = os.path.join(DATA, *parts)
    if not os.path.isfile(path):
        return None
    with open(path, 'rb') as f:
        return f.read()


def secret():
    return load_json('server.json')['appSecret']


def attrs(pairs):
    """XML attributes from (name, value) pairs, leaving out None values."""
    return ''.join(' %s="%s"' % (k, escape(str(v), {'"': '&quot;'})) for k, v in pairs if v is not None)


# ---- users, authentication, entitlement -------------------------------------------------------

def authenticate(p):
    """The user whose pwd and ident the request carries, as the client computes them, or None."""
    user = next((u for u in load_json('users.json') if u['login'] == p.get('login')), None)
    if user is None or p.get('pwd') != md5u(user['password'] + secret()):
        return None  # pwd = UserDataStore.hashSecret(password) = UPPER(MD5(password + appSecret))
    today = datetime.datetime.now(AUTH_TZ).date()
    for delta in (-1, 0, 1):  # AuthKey token, tolerating a day of clock skew either way
        day = (today + datetime.timedelta(days=delta)).strftime('%d.%m.%Y')
        if p.get('ident') == md5u(user['login'] + p['pwd'] + p.get('device', '') + day + secret()):
            return user
    return None


def product_meta(pid):
    if not ID_RE.fullmatch(pid or '') or not os.path.isfile(os.path.join(DATA, 'products', pid, 'product.json')):
        return None
    return load_json('products', pid, 'product.json')


def feed_meta(fid):
    if not ID_RE.fullmatch(fid or '') or not os.path.isfile(os.path.join(DATA, 'feeds', fid, 'feed.json')):
        return None
    return load_json('feeds', fid, 'feed.json')


def expired(meta):
    valid_to = meta.get('validTo')
    return bool(valid_to) and datetime.datetime.strptime(valid_to, '%Y%m%d').date() <= datetime.date.today()


def entitled_product(p):
    """(user, product meta) when the request's user may update the requested product."""
    user, pid = authenticate(p), p.get('productid', '')
    meta = product_meta(pid)
    if user is None or meta is None or pid not in user['products'] or expired(meta):
        return user, None
    return user, meta


# ---- product files ----------------------------------------------------------------------------

WORD_CATEGORIES = {'Lu', 'Ll', 'Lt', 'Lm', 'Lo', 'Nd'}  # Java Character.isLetterOrDigit


def tokenize(text):
    """Lowercased maximal runs of letters and digits, as WordTokenizer splits them."""
    words, current = [], []
    for ch in text + ' ':
        if unicodedata.category(ch) in WORD_CATEGORIES:
            current.append(ch)
        elif current:
            words.append(''.join(current).lower())
            current = []
    return words


def local_name(tag):
    return tag.rsplit('}', 1)[-1]


def body_text(el):
    """The text nodes under el, without script and style content."""
    if local_name(el.tag) in ('script', 'style'):
        return ''
    parts = [el.text or '']
    for child in el:
        parts += [body_text(child), child.tail or '']
    return ' '.join(parts)


def varint(n):
    """Little-endian base-128, high bit = more bytes follow (SearchTask.readVarint)."""
    out = bytearray()
    while True:
        out.append((n & 0x7f) | (0x80 if n > 0x7f else 0))
        n >>= 7
        if not n:
            return bytes(out)


def postings(doc_freqs):
    """Postings blob for [(page id, term frequency)] in ascending page id: the page-id gap shifted
    left by one, low bit 1 for score 1, else low bit 0 followed by the score varint."""
    blob, prev = b'', 0
    for page_id, tf in doc_freqs:
        gap, prev = page_id - prev, page_id
        blob += varint(gap << 1 | 1) if tf == 1 else varint(gap << 1) + varint(tf)
    return blob


def load_pages(pid, meta):
    """[(id, pagename, title, raw xhtml, parsed root)] in reading order, ids from 1."""
    folder = os.path.join(DATA, 'products', pid, 'pages')
    names = sorted(f[:-6] for f in os.listdir(folder) if f.endswith('.xhtml'))
    order = [n for n in meta.get('order', []) if n in names] + [n for n in names if n not in meta.get('order', [])]
    pages = []
    for i, name in enumerate(order, 1):
        raw = read_bytes('products', pid, 'pages', name + '.xhtml')
        root = ET.fromstring(raw)
        title = next((''.join(e.itertext()).strip() for e in root.iter()
                      if local_name(e.tag) in ('title', 'h1')), name)
        pages.append((i, name, title, raw, root))
    return pages


def build_database(pid, meta):
    """The product database the installer merges (UpdateInstallTask.installProduct)."""
    settings = load_json('server.json')
    pages = load_pages(pid, meta)
    page_ids = {name: i for i, name, _, _, _ in pages}
    db = sqlite3.connect(':memory:')
    db.execute('CREATE TABLE p%s_pages (id INTEGER PRIMARY KEY, pagename TEXT, pagetitle TEXT, content BLOB, '
               'orisize INTEGER, deleted INTEGER, read INTEGER, %s TEXT)' % (pid, settings['termColumn']))
    db.execute('CREATE TABLE p%s_toc (id INTEGER PRIMARY KEY, display TEXT, page_id INTEGER, parent INTEGER, '
               'anchor TEXT)' % pid)
    db.execute('CREATE TABLE p%s_orders (page_id INTEGER, nextpage_id INTEGER)' % pid)
    for i, name, title, raw, _ in pages:
        db.execute('INSERT INTO p%s_pages VALUES (?, ?, ?, ?, ?, 0, 0, ?)' % pid,
                   (i, name, title, zlib.compress(raw), len(raw), meta.get('artNr', {}).get(name, '')))
    for (a, *_), (b, *_) in zip(pages, pages[1:]):  # no (last, 0) row
        db.execute('INSERT INTO p%s_orders VALUES (?, ?)' % pid, (a, b))

    toc = meta.get('toc') or [{'title': title, 'page': name} for _, name, title, _, _ in pages]
    next_id = [1]

    def add_entries(entries, parent):
        for e in entries:
            entry_id, next_id[0] = next_id[0], next_id[0] + 1
            db.execute('INSERT INTO p%s_toc VALUES (?, ?, ?, ?, ?)' % pid,
                       (entry_id, e['title'], page_ids[e['page']], parent, e.get('anchor')))
            add_entries(e.get('children', []), entry_id)
    add_entries(toc, 0)

    for role in settings['roles']:  # every configured search role; only "text" is known here
        if role != 'text':
            raise ValueError('no text source for search role ' + role)
        freqs = {}  # word -> {page id: term frequency}
        for i, _, _, _, root in pages:
            body = next(e for e in root if local_name(e.tag) == 'body')
            for word in tokenize(body_text(body)):
                freqs.setdefault(word, {}).setdefault(i, 0)
                freqs[word][i] += 1
        db.execute('CREATE TABLE p%s_%s_lexikon (id INTEGER PRIMARY KEY, word TEXT)' % (pid, role))
        db.execute('CREATE TABLE p%s_%s_postings (lexikon_id INTEGER, postings BLOB, ief REAL)' % (pid, role))
        for word_id, word in enumerate(sorted(freqs), 1):
            docs = sorted(freqs[word].items())
            db.execute('INSERT INTO p%s_%s_lexikon VALUES (?, ?)' % (pid, role), (word_id, word))
            db.execute('INSERT INTO p%s_%s_postings VALUES (?, ?, ?)' % (pid, role),
                       (word_id, postings(docs), math.log(len(pages) / len(docs))))
    db.commit()
    data = db.serialize()
    db.close()
    return data


def product_files(pid, meta):
    """[(file id, raw bytes)]: the product database first, then everything under files/."""
    files = [(pid + '.sqlite', build_database(pid, meta))]
    root = os.path.join(DATA, 'products', pid, 'files')
    for folder, dirs, names in sorted(os.walk(root)):
        dirs.sort()
        for name in sorted(names):
            rel = os.path.relpath(os.path.join(folder, name), root).replace(os.sep, '/')
            files.append((rel, read_bytes('products', pid, 'files', rel)))
    return files


# ---- endpoints --------------------------------------------------------------------------------

def xml_response(body):
    return 200, 'text/xml; charset=utf-8', body.encode('utf-8')


def login(p, base):
    stats = {k: v for k, v in p.items() if k.startswith('stat.')}
    if stats:
        print('  statistics: %s' % stats, flush=True)
    user = authenticate(p)
    if user is None:
        return 404, 'text/plain', b''  # the app shows "check your login data"
    device = p.get('device', '')
    out = ['<response><userinfo><user>']
    out += ['<userdata%s/>' % attrs([('key', k), ('value', v)]) for k, v in user.get('userdata', {}).items()]
    out.append('</user><products>')
    for pid in user['products']:
        meta, feed = product_meta(pid), None
        if meta is None:
            meta = feed = feed_meta(pid)
        valid_to = meta.get('validTo')
        ident = md5u(pid + (valid_to or '') + device + secret())  # LoginTask's product ident check
        icon = '%s/icons/%s.png' % (base, pid)
        if feed:
            out.append('<feed%s/>' % attrs([
                ('id', pid), ('display', meta['display']), ('subdisplay', meta.get('subdisplay')),
                ('url', '%s/feeds/%s.xml' % (base, pid)), ('validTo', valid_to), ('type', 0),
                ('position', meta.get('position')), ('category', meta.get('category')),
                ('icon-url', icon), ('ident', ident)]))
        else:
            out.append('<product%s/>' % attrs([
                ('id', pid), ('display', meta['display']), ('subdisplay', meta.get('subdisplay')),
                ('validTo', valid_to), ('type', meta.get('type', 1)), ('position', meta.get('position')),
                ('category', meta.get('category')), ('categorySort', meta.get('categorySort')),
                ('classification', meta.get('classification')), ('icon-url', icon),
                ('descriptionLink', '%s/descriptions/%s.html' % (base, pid)), ('ident', ident)]))
    out.append('</products></userinfo></response>')
    return xml_response(''.join(out))


def version_param(p):
    try:
        return int(p.get('version') or 0)
    except ValueError:
        return 0


def get_updates(p):
    user, meta = entitled_product(p)
    if meta is None:
        message = 'Anmeldung ungültig' if user is None else 'Produkt unbekannt oder nicht freigeschaltet'
        return xml_response('<getUpdates fileSizeTransfer="0" fileSizeNeeded="0"><error errorCode="1">%s</error>'
                            '</getUpdates>' % escape(message))
    pid = p['productid']
    if version_param(p) >= meta['version']:
        return xml_response('<getUpdates fileSizeTransfer="0" fileSizeNeeded="0"><product%s/></getUpdates>'
                            % attrs([('id', pid)]))
    files = [(fid, len(raw), zlib.compress(raw)) for fid, raw in product_files(pid, meta)]
    out = ['<getUpdates%s>' % attrs([('fileSizeTransfer', sum(len(z) for _, _, z in files)),
                                     ('fileSizeNeeded', sum(n for _, n, _ in files))]),
           # an installed product gets "update available", a first install the plain update entry
           '<product%s>' % attrs([('id', pid), ('updateStatus', 1 if version_param(p) > 0 else None)]),
           '<update%s>' % attrs([('newVersion', meta['version']), ('newVersionDisplay', meta.get('versionDisplay')),
                                 ('type', 'full')])]
    out += ['<file%s/>' % attrs([('id', fid), ('fileSizeTransfer', len(z)), ('fileSizeNeeded', n),
                                 ('checksum', md5u(z))]) for fid, n, z in files]
    out.append('</update></product></getUpdates>')
    return xml_response(''.join(out))


def get_file(p):
    fileid = p.get('fileid', '')
    if '..' in fileid or fileid.startswith('/') or product_meta(p.get('productid', '')) is None:
        return 404, 'text/plain', b''
    user, meta = entitled_product(p)
    if meta is None:
        return 403, 'text/plain', b''
    if version_param(p) != meta['version']:  # only the current version can be built
        return 404, 'text/plain', b''
    for fid, raw in product_files(p['productid'], meta):
        if fid == fileid:
            return 200, 'application/octet-stream', zlib.compress(raw)  # UpdateDownloader inflates it
    return 404, 'text/plain', b''


def feed_rss(fid):
    meta = feed_meta(fid)
    if meta is None:
        return 404, 'text/plain', b''
    now = datetime.datetime.now(datetime.timezone.utc)  # items are dated relative to the request
    items = sorted(meta['items'], key=lambda i: i['daysAgo'])
    out = ['<?xml version="1.0" encoding="UTF-8"?>\n',
           '<?xml-stylesheet type="text/css" href="%s.css"?>\n' % fid,
           '<rss version="2.0" xmlns:content="http://purl.org/rss/1.0/modules/content/"><channel>',
           '<title>%s</title><link>%s</link><description>%s</description>'
           % (escape(meta['title']), escape(meta['link']), escape(meta['description']))]
    for item in items:  # newest first: the app stops reading at the first guid it already has
        out.append('<item><title>%s</title><guid isPermaLink="false">%s</guid><pubDate>%s</pubDate>'
                   % (escape(item['title']), escape(item['guid']),
                      email.utils.format_datetime(now - datetime.timedelta(days=item['daysAgo']))))
        out += ['<%s>%s</%s>' % (k, escape(item[k]), k) for k in ('link', 'category') if item.get(k)]
        out.append('<description>%s</description><content:encoded><![CDATA[%s]]></content:encoded></item>'
                   % (escape(item['html']), item['html']))
    out.append('</channel></rss>')
    return 200, 'application/rss+xml; charset=utf-8', ''.join(out).encode('utf-8')


def file_response(*parts):
    data = read_bytes(*parts)
    if data is None:
        return 404, 'text/plain', b''
    ctype = mimetypes.guess_type(parts[-1])[0] or 'application/octet-stream'
    return 200, ctype + ('; charset=utf-8' if ctype.startswith('text/') else ''), data


def route(path, p, base):
    segments = [unquote(s) for s in path.split('/') if s]
    if any(s in ('.', '..') or '/' in s or '\\' in s for s in segments):
        return 404, 'text/plain', b''
    if segments == ['login']:
        return login(p, base)
    if segments == ['forgot-password']:
        return file_response('forgot-password.html')
    if len(segments) != 2:
        return 404, 'text/plain', b''
    folder, name = segments
    stem, ext = os.path.splitext(name)
    if folder == 'updates' and name == 'getUpdates.xml':
        return get_updates(p)
    if folder == 'updates' and name == 'getFile':
        return get_file(p)
    if folder == 'updates' and name == 'confirmUpdate':
        return 200, 'text/plain', b''
    if folder == 'feeds' and ext == '.xml':
        return feed_rss(stem)
    if folder == 'feeds' and ext == '.css' and ID_RE.fullmatch(stem):
        return file_response('feeds', stem, 'feed.css')
    if folder == 'statics':
        return file_response('statics', name)
    if folder == 'icons' and ext == '.png' and ID_RE.fullmatch(stem):
        kind = 'products' if product_meta(stem) else 'feeds'
        return file_response(kind, stem, 'icon.png')
    if folder == 'descriptions' and ext == '.html' and ID_RE.fullmatch(stem):
        return file_response('products', stem, 'description.html')
    return 404, 'text/plain', b''


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer(b'')

    def do_POST(self):
        # HttpRequest sends no Content-Type; the body is always form-encoded
        self.answer(self.rfile.read(int(self.headers.get('Content-Length') or 0)))

    def answer(self, body):
        url = urlsplit(self.path)
        params = dict(parse_qsl(url.query, keep_blank_values=True))
        params.update(parse_qsl(body.decode('utf-8', 'replace'), keep_blank_values=True))
        base = 'http://' + (self.headers.get('Host') or '%s:%d' % self.server.server_address[:2])
        print('%s %s %s' % (self.command, url.path, params), flush=True)
        try:
            status, ctype, data = route(url.path, params, base)
        except Exception as e:  # a broken data folder: say so instead of dropping the connection
            print('  error: %r' % e, flush=True)
            status, ctype, data = 500, 'text/plain', b''
        print('  -> %d, %d bytes' % (status, len(data)), flush=True)
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass  # answer() logs each request


def main():
    global DATA
    parser = argparse.ArgumentParser(description='Stand-in content server for the quickandeasy app')
    parser.add_argument('--port', type=int, default=8765)
    parser.add_argument('--data', default=DATA)
    args = parser.parse_args()
    DATA = os.path.abspath(args.data)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print('Serving %s on http://127.0.0.1:%d' % (DATA, args.port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
