#!/usr/bin/env python3
"""Finds the first-commit Java files that do not compile yet, with the first reason of each.

Run after `mvn -q compile` has unpacked the libraries and made R (the pom excludes the files this
prints). It compiles src/main/java with javac, drops the files that fail, and repeats until the
rest compiles; prints one line a file: path, then its first error.
"""
import os
import re
import subprocess
import sys
import tempfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
src = os.path.join(base, 'src/main/java')
subprocess.run(['mvn', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=target/cp.txt'],
               cwd=base, check=True, stdout=subprocess.DEVNULL)
cp = open(os.path.join(base, 'target/cp.txt')).read().strip() + ':' + os.path.join(base, 'target/classes')


def walk(d, ext='.java'):
    return [os.path.join(r, f) for r, _, fs in os.walk(d) for f in fs if f.endswith(ext)]


files = sorted(walk(src))
extra = walk(os.path.join(base, 'target/generated-sources/r')) + walk(os.path.join(base, 'stubs'))
reasons = {}
out = tempfile.mkdtemp()
while True:
    todo = [f for f in files if f not in reasons] + extra
    listing = os.path.join(out, 'files.txt')
    open(listing, 'w').write('\n'.join(todo))
    r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-proc:none', '-d', out, '-cp', cp,
                        '@' + listing], capture_output=True, text=True)
    new = {}
    for m in re.finditer(r'^(/[^:\n]+\.java):\d+: error: (.*)\n(?:.*\n){2}(?:\s*symbol:\s*(.*)\n)?', r.stderr, re.M):
        if m.group(1).startswith(src) and m.group(1) not in new:
            new[m.group(1)] = m.group(2) + (': ' + re.sub(r'\s+', ' ', m.group(3)) if m.group(3) else '')
    if not new:
        if r.returncode:
            sys.exit(r.stderr[-3000:])
        break
    reasons.update(new)
for f in sorted(reasons):
    print(os.path.relpath(f, src), '|', reasons[f])
for f in sorted(walk(src, '.kt')):
    print(os.path.relpath(f, src), '| Kotlin: not checked by this script')
