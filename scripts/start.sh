#!/usr/bin/env bash
# Starts the app in its host (Robolectric) against the stand-in web service and follows the steps
# in the file given, or on standard input (see stubs/server/src/main/java/stub/host/StartSession.java).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath >&2
exec java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.lang.ref=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
    -cp "target/test-classes:target/classes:$(cat target/test.classpath)" stub.host.StartSession "$@"
