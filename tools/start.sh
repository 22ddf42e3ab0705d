#!/bin/bash
# Starts the app: MainActivity under Robolectric, the web layer played from a file of calls or standard input.
# Usage: bash tools/start.sh [calls.jsonl]
set -e
[ $# -gt 0 ] && set -- "$(realpath "$1")"
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund >&2
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.sydezo.yoxin.mobile.start.Start "$@"
