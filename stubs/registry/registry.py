#!/usr/bin/env python3
"""A stand-in for the Terraform Registry's module API (/v1/modules), serving the modules in
modules.json beside this file on 127.0.0.1, for trying the program's `modules` and `module`
commands where the public registry can't be reached.

Start: python3 stubs/registry/registry.py [PORT]   (default 8765)
Then:  TERRAFORM_REGISTRY=http://127.0.0.1:8765/v1/modules java -jar target/altatix-diagrams-1.0-SNAPSHOT.jar FOLDER modules vpc

It answers the list (/v1/modules) and /v1/modules/search with limit, offset, q and provider
(`modules` and `meta.next_offset`), /v1/modules/NS/NAME/PROVIDER (the newest stable version with
its `versions`), /v1/modules/NS/NAME/PROVIDER/VERSION, and 404 for an unknown module or version.
"""
import json, os, re, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'modules.json')) as f:
    MODULES = json.load(f)


def semver(version):
    core, _, pre = version.partition('-')
    return tuple(int(p) for p in core.split('.')), pre == '', pre


def newest(module):
    stable = [v for v in module['versions'] if '-' not in v]
    return max(stable or module['versions'], key=semver)


def details(module, version):
    return {
        'id': f"{module['namespace']}/{module['name']}/{module['provider']}/{version}",
        'namespace': module['namespace'], 'name': module['name'], 'provider': module['provider'],
        'version': version, 'description': module['description'],
        'root': module.get('root', {}), 'submodules': module.get('submodules', []),
        'versions': module['versions'],
    }


def search(params, base):
    limit = int(params.get('limit', ['15'])[0])
    offset = int(params.get('offset', ['0'])[0])
    query = params.get('q', [''])[0].lower()
    provider = params.get('provider', [''])[0]
    found = [m for m in MODULES
             if (not provider or m['provider'] == provider)
             and (not query or any(query in m[k].lower() for k in ('namespace', 'name', 'description')))]
    page = found[offset:offset + limit]
    meta = {'limit': limit, 'current_offset': offset}
    if offset + limit < len(found):
        meta['next_offset'] = offset + limit
    return {'meta': meta, 'modules': [
        {k: v for k, v in details(m, newest(m)).items() if k not in ('root', 'submodules', 'versions')} for m in page]}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        parts = [p for p in url.path.split('/') if p]
        if parts[:2] != ['v1', 'modules']:
            return self.answer(404, {'errors': ['Not Found']})
        parts = parts[2:]
        try:
            if parts in ([], ['search']):
                return self.answer(200, search(parse_qs(url.query), url.path))
        except ValueError:
            return self.answer(400, {'errors': ['bad paging']})
        if len(parts) in (3, 4):
            module = next((m for m in MODULES if [m['namespace'], m['name'], m['provider']] == parts[:3]), None)
            version = parts[3] if len(parts) == 4 else (module and newest(module))
            if module and version in module['versions']:
                return self.answer(200, details(module, version))
        self.answer(404, {'errors': ['Not Found']})

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print(f'Terraform Registry stand-in at http://127.0.0.1:{port}/v1/modules', flush=True)
    server.serve_forever()
