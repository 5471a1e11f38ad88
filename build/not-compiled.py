#!/usr/bin/env python3
"""Finds the first-commit source files that do not compile yet, with the first reason of each.

Run after `mvn -q generate-sources` has unpacked the libraries and made R (the pom excludes the files
this prints). It compiles the Kotlin files (against the Java sources) and then src/main/java with
javac, drops the files that fail, and repeats until the rest compiles; prints one line a file: path,
then its first error.
"""
import os
import re
import subprocess
import sys
import tempfile

import glob

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
src = os.path.join(base, 'src/main/java')
subprocess.run(['mvn', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=target/cp.txt'],
               cwd=base, check=True, stdout=subprocess.DEVNULL)
cp = open(os.path.join(base, 'target/cp.txt')).read().strip() + ':' + os.path.join(base, 'target/classes')


def walk(d, ext='.java'):
    return [os.path.join(r, f) for r, _, fs in os.walk(d) for f in fs if f.endswith(ext)]


files = sorted(walk(src))
kotlin_files = sorted(walk(src, '.kt'))
extra = walk(os.path.join(base, 'target/generated-sources/r')) + walk(os.path.join(base, 'stubs'))
reasons = {}
out = tempfile.mkdtemp()
kt_out = os.path.join(out, 'kotlin')
m2 = os.path.expanduser('~/.m2/repository/org/jetbrains/')
subprocess.run(['mvn', '-q', 'dependency:get', '-Dartifact=org.jetbrains.kotlin:kotlin-reflect:2.2.21'],
               cwd=base, check=True, stdout=subprocess.DEVNULL)
kotlinc = ':'.join(sorted(glob.glob(m2 + 'kotlin/kotlin-compiler-embeddable/2.2.21/*.jar')) +
                   [glob.glob(m2 + 'kotlin/%s/2.2.21/%s-2.2.21.jar' % (a, a))[0]
                    for a in ('kotlin-stdlib', 'kotlin-script-runtime', 'kotlin-reflect', 'kotlin-daemon-embeddable')] +
                   glob.glob(m2 + 'intellij/deps/trove4j/*/trove4j-*.jar')[:1] +
                   glob.glob(m2 + 'annotations/13.0/annotations-13.0.jar') +
                   sorted(glob.glob(m2 + 'kotlinx/kotlinx-coroutines-core-jvm/*/*.jar'))[:1])


def compile_kotlin():
    """Compiles the Kotlin files not yet failed against the Java files not yet failed; true if none fails now."""
    changed = False
    while True:
        todo = [f for f in kotlin_files if f not in reasons]
        if not todo:
            return not changed
        listing = os.path.join(out, 'kotlin.txt')
        open(listing, 'w').write('\n'.join(todo + [f for f in files if f not in reasons] + extra))
        r = subprocess.run(['java', '-cp', kotlinc, 'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler', '-no-stdlib',
                            '-no-reflect', '-jvm-target', '17', '-d', kt_out, '-cp', cp, '@' + listing],
                           capture_output=True, text=True)
        failed = {}
        for m in re.finditer(r'^([^\s:][^:\n]*\.kt):\d+:\d+: error: (.*)$', r.stderr, re.M):
            failed.setdefault(os.path.abspath(m.group(1)), 'Kotlin: ' + m.group(2))
        if not failed:
            if r.returncode:
                sys.exit(r.stderr[-3000:])
            return not changed
        reasons.update(failed)
        changed = True


cp += ':' + kt_out
while True:
    if kotlin_files and not compile_kotlin():
        continue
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
        if not kotlin_files or compile_kotlin():
            break
        continue
    reasons.update(new)
for f in sorted(reasons):
    print(os.path.relpath(f, src), '|', reasons[f])
