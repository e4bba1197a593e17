#!/usr/bin/env bash
# Compile check for developers: javac of the given source files (default: every app file but the
# WebsocketService pieces) into a private folder, against the class path the Maven build prepared
# (run `mvn -q generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt` once).
cd "$(dirname "$0")/.."
out=$(mktemp -d)
files=("$@")
[ ${#files[@]} -eq 0 ] && mapfile -t files < <(find src/main/java stubs/android -name '*.java' 2>/dev/null | grep -v 'WebsocketService\.[0-9]')
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d "$out" \
  -cp "target/classes:$(cat target/cp.txt)" \
  -sourcepath "src/main/java:stubs/android:target/generated-sources/r" "${files[@]}" 2>&1
rc=$?
rm -rf "$out"
exit $rc
