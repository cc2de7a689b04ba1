#!/usr/bin/env bash
# The README's start command: builds, starts the stubs/ book server on a local port, then starts the app
# from its launcher activity under Robolectric (src/test/java/com/welsanex/book/LaunchApp.kt) against it,
# follows it to the main screen, prints the texts it shows and writes target/main.png.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8765}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java -cp "target/classes:$(cat target/cp.txt)" bookserver.BookServer "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 3
mvn -B surefire:test -Dtest=LaunchApp -Dbook.api.url="http://127.0.0.1:$PORT/apiv1/" | grep -vE '^\[INFO\] (Download|---|$)'
