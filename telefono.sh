#!/usr/bin/env bash
# Builds the app and starts "the phone" (Robolectric) with it; orders come from standard input.
# -Dname=value arguments go to the JVM, e.g. -Dmercadopago.url=http://127.0.0.1:9081; others to the program.
# With CLASE=..., starts that class instead (the stand-ins in stubs/servidores).
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
jvm=(); programa=()
for a in "$@"; do case "$a" in -D*) jvm+=("$a") ;; *) programa+=("$a") ;; esac; done
exec java -Drobolectric.usePreinstrumentedJars=false "${jvm[@]}" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" "${CLASE:-ar.telvivo.telefono.TelefonoKt}" "${programa[@]}"
