#!/usr/bin/env python3
"""Flatten an Android dependency graph the way Gradle would (highest version wins,
[x] ranges read as x, <type> ignored), using Maven only to download POMs.

usage: android-deps.py [--xml] [-Dmaven.repo.local=DIR] g:a:v [g:a:v ...]
   e.g. python3 tools/android-deps.py --xml $(cat tools/android-roots.txt) | grep -v '>kotlin-stdlib'
prints one line per artifact: group:artifact:version:packaging   (packaging = aar|jar|pom)
--xml prints <dependency> elements instead (type aar where the POM's packaging is aar, every
one with a wildcard exclusion, so that Maven takes this list as it is and nothing transitive);
artifacts whose packaging is pom (Kotlin Multiplatform roots) are left out there.
"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

xml = '--xml' in sys.argv
args = [a for a in sys.argv[1:] if not a.startswith('-')]
mvnprops = [a for a in sys.argv[1:] if a.startswith('-D')]
repo = os.path.expanduser('~/.m2/repository')
for p in mvnprops:
    if p.startswith('-Dmaven.repo.local='):
        repo = p.split('=', 1)[1]
SKIP_SCOPES = {'test', 'provided', 'system'}

def pom_path(g, a, v):
    return os.path.join(repo, g.replace('.', '/'), a, v, f'{a}-{v}.pom')

def fetch(coords):
    """download the POMs of coords (g,a,v) with Maven, one run for all"""
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                   f'<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                   f'</exclusion></exclusions></dependency>' for g, a, v in coords)
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, 'pom.xml'), 'w') as f:
            f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                    '<groupId>tmp</groupId><artifactId>tmp</artifactId><version>1</version><packaging>pom</packaging>'
                    f'<dependencies>{deps}</dependencies></project>')
        r = subprocess.run(['mvn', '-q', '-B', *mvnprops, '-f', os.path.join(d, 'pom.xml'), '-Dmaven.test.skip',
                            'dependency:resolve', '-DexcludeTransitive=true'], capture_output=True, text=True)
        if r.returncode:
            print(r.stdout[-3000:], r.stderr[-2000:], file=sys.stderr)

def strip_ns(t):
    for e in t.iter():
        if isinstance(e.tag, str) and '}' in e.tag:
            e.tag = e.tag.split('}', 1)[1]
    return t

def read_pom(g, a, v):
    root = strip_ns(ET.parse(pom_path(g, a, v)).getroot())
    props = {'project.version': v, 'pom.version': v, 'version': v, 'project.groupId': g}
    pr = root.find('parent')
    if pr is not None:
        props.setdefault('project.parent.version', pr.findtext('version'))
    for p in (root.find('properties') or []):
        props[p.tag] = (p.text or '').strip()
    def sub(s):
        for _ in range(5):
            s = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
        return s
    packaging = root.findtext('packaging') or 'jar'
    # Gradle's dependency constraints are published as <dependencyManagement>: they only raise
    # the version of an artifact that is in the graph anyway (e.g. keep androidx.lifecycle aligned)
    cons = []
    for d in root.findall('./dependencyManagement/dependencies/dependency'):
        if (d.findtext('scope') or '').strip() == 'import':
            continue
        dg, da, dv = (sub(d.findtext(x) or '').strip() for x in ('groupId', 'artifactId', 'version'))
        m = re.fullmatch(r'\[([^,\]]+)\]|\[([^,]+),\s*\2\]', dv)
        if m:
            dv = m.group(1) or m.group(2)
        if dv and '$' not in dv:
            cons.append((dg, da, dv))
    deps = []
    for d in root.findall('./dependencies/dependency'):
        scope = (d.findtext('scope') or 'compile').strip()
        if scope in SKIP_SCOPES or (d.findtext('optional') or '').strip() == 'true':
            continue
        dg, da, dv = (sub(d.findtext(x) or '').strip() for x in ('groupId', 'artifactId', 'version'))
        m = re.fullmatch(r'\[([^,\]]+)\]|\[([^,]+),\s*\2\]', dv)  # exact "ranges" [x] / [x,x]
        if m:
            dv = m.group(1) or m.group(2)
        if not dv or '$' in dv:
            print(f'warning: {g}:{a}:{v} -> {dg}:{da} has no usable version ({dv!r})', file=sys.stderr)
            continue
        deps.append((dg, da, dv))
    return packaging, deps, cons

def vkey(v):
    return [int(x) if x.isdigit() else -1 for x in re.split(r'[.\-]', v)]

best = {}      # (g,a) -> version
wanted = [tuple(c.split(':')[:3]) for c in args]
info = {}
while True:
    for g, a, v in wanted:
        if (g, a) not in best or vkey(v) > vkey(best[(g, a)]):
            best[(g, a)] = v
    todo = [(g, a, v) for (g, a), v in best.items() if (g, a, v) not in info]
    if not todo:
        break
    missing = [c for c in todo if not os.path.exists(pom_path(*c))]
    if missing:
        fetch(missing)
    wanted = []
    for c in todo:
        if not os.path.exists(pom_path(*c)):
            print(f'error: no POM for {":".join(c)}', file=sys.stderr); info[c] = ('?', [], []); continue
        info[c] = read_pom(*c)
        wanted += info[c][1]
    # apply constraints of every artifact now in the graph
    for (g, a), v in list(best.items()):
        if (g, a, v) in info:
            wanted += [x for x in info[(g, a, v)][2] if (x[0], x[1]) in best]
# order: every artifact before the ones it depends on (Maven keeps this order on the class path,
# and AndroidResources.java gives the earlier AAR's resources priority, as Gradle's merge would)
edges = {ga: {(d[0], d[1]) for d in info[(ga[0], ga[1], v)][1] if (d[0], d[1]) in best} for ga, v in best.items()}
indeg = {ga: 0 for ga in best}
for ga, ds in edges.items():
    for d in ds:
        if d != ga:
            indeg[d] += 1
order, ready = [], sorted(ga for ga, n in indeg.items() if n == 0)
while ready:
    ga = ready.pop(0)
    order.append(ga)
    for d in sorted(edges[ga]):
        if d != ga:
            indeg[d] -= 1
            if indeg[d] == 0:
                ready.append(d)
    ready.sort()
order += sorted(ga for ga in best if ga not in order)   # cycles, if any
for (g, a) in order:
    v = best[(g, a)]
    pk = info[(g, a, v)][0]
    if not xml:
        print(f'{g}:{a}:{v}:{pk}')
    elif pk != 'pom':
        t = '<type>aar</type>' if pk == 'aar' else ''
        print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}'
              f'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
