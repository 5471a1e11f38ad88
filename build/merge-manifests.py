#!/usr/bin/env python3
"""Merges the unpacked AARs' manifests into the app's manifest for aapt and Robolectric.

merge-manifests.py APP_MANIFEST AARS_DIR OUT   adds each library's components and permissions
merge-manifests.py --packages AARS_DIR         prints the libraries' packages, ':'-separated
"""
import glob
import os
import sys
import xml.etree.ElementTree as ET

A = '{http://schemas.android.com/apk/res/android}'
ET.register_namespace('android', A[1:-1])
ET.register_namespace('tools', 'http://schemas.android.com/tools')


def libraries(aars):
    return sorted(glob.glob(os.path.join(aars, '*', 'AndroidManifest.xml')))


if sys.argv[1] == '--packages':
    names = sorted({ET.parse(p).getroot().get('package') for p in libraries(sys.argv[2])})
    print(':'.join(names))
    sys.exit(0)

app_path, aars, out = sys.argv[1:4]
tree = ET.parse(app_path)
root = tree.getroot()
package = root.get('package')
application = root.find('application')
seen = {(e.tag, e.get(A + 'name')) for e in root.iter()}
for path in libraries(aars):
    text = open(path, encoding='utf-8').read().replace('${applicationId}', package)
    lib = ET.fromstring(text)
    for e in lib:
        if e.tag in ('uses-permission', 'permission') and (e.tag, e.get(A + 'name')) not in seen:
            seen.add((e.tag, e.get(A + 'name')))
            root.insert(list(root).index(application), e)
    for e in lib.findall('application/*'):
        if (e.tag, e.get(A + 'name')) not in seen:
            seen.add((e.tag, e.get(A + 'name')))
            application.append(e)
        else:
            # the same component in several libraries (Firebase's ComponentDiscoveryService):
            # each adds its own meta-data
            known = [c for c in application if c.tag == e.tag and c.get(A + 'name') == e.get(A + 'name')][0]
            names = {c.get(A + 'name') for c in known}
            known.extend(c for c in e if c.get(A + 'name') not in names)
for e in root.iter():
    for key in [k for k in e.attrib if k.startswith('{http://schemas.android.com/tools}')]:
        del e.attrib[key]
tree.write(out, encoding='utf-8', xml_declaration=True)
