#!/bin/bash
# Resource step of the Maven build (generate-sources), with Debian's aapt:
# puts each unpacked AAR's classes.jar onto the class path (target/classes), makes R for the app's
# and every library's package, the resource APK and merged assets that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
T=$ROOT/target
CAP=$ROOT/node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

python3 - "$T" <<'PY'
import os, re, shutil, sys, zipfile
t = sys.argv[1]
aar, out = os.path.join(t, 'aar'), os.path.join(t, 'aapt-res')
shutil.rmtree(out, ignore_errors=True)
shutil.rmtree(aar, ignore_errors=True)
for f in os.listdir(os.path.join(t, 'aar-files')):
    zipfile.ZipFile(os.path.join(t, 'aar-files', f)).extractall(os.path.join(aar, f[:-4]))
packages = []
for name in sorted(os.listdir(aar)):
    d = os.path.join(aar, name)
    jar = os.path.join(d, 'classes.jar')
    if os.path.exists(jar):
        zipfile.ZipFile(jar).extractall(os.path.join(t, 'classes'))
    manifest = os.path.join(d, 'AndroidManifest.xml')
    if os.path.exists(manifest):
        m = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read())
        if m:
            packages.append(m.group(1))
    res = os.path.join(d, 'res')
    if not os.path.isdir(res):
        continue
    shutil.copytree(res, os.path.join(out, name))
    # aapt 1 does not know three things newer AARs hold: <id name=".."/>, android:lStar, and
    # constraintlayout's attributes declared twice in one styleable.
    for root, _, files in os.walk(os.path.join(out, name)):
        for f in files:
            p = os.path.join(root, f)
            if not (os.path.basename(root).startswith('values') and f.endswith('.xml')):
                continue
            text = open(p, encoding='utf-8').read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<item name="android:lStar">[^<]*</item>', '', text)
            text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
            text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
            def dedupe(m):
                seen, lines = set(), []
                for line in m.group(0).split('\n'):
                    a = re.search(r'<attr[^>]*name="(android:[^"]+)"[^>]*/>', line)
                    if a and a.group(1) in seen:
                        continue
                    if a:
                        seen.add(a.group(1))
                    lines.append(line)
                return '\n'.join(lines)
            text = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe, text, flags=re.S)
            open(p, 'w', encoding='utf-8').write(text)
open(os.path.join(t, 'aar-packages.txt'), 'w').write(':'.join(sorted(set(packages))))
PY

rm -rf "$T/assets" && mkdir -p "$T/assets"
cp -r "$CAP/assets/." "$T/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"

RES=(-S src/main/res -S "$CAP/res")
for d in "$T"/aapt-res/*; do RES+=(-S "$d"); done
rm -rf "$T/r-tmp" && mkdir -p "$T/r-tmp"
aapt package -f -m --auto-add-overlay -J "$T/r-tmp" -M src/main/AndroidManifest.xml "${RES[@]}" \
  -A "$T/assets" -I "$FRAMEWORK" -F "$T/resources.ap_" \
  --extra-packages "$(cat "$T/aar-packages.txt"):com.getcapacitor.android:com.sydezo.upush.android.sdk:com.king.camera.scan"
# The app's own R classes are given as source with their ids; public.xml pins those ids.
rm -f "$T/r-tmp/com/sydezo/yoxin/mobile/R.java"
rm -rf "$T/generated-sources/r" && mv "$T/r-tmp" "$T/generated-sources/r"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.sydezo.yoxin.mobile
PROPS
