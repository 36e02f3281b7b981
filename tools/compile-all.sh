#!/usr/bin/env bash
# Compiles all of src/main/java (with stubs/ and R) whatever the pom excludes, without failing, and prints the
# number of compiler errors per folder. Run from anywhere: bash tools/compile-all.sh [OUTPUT_DIR]
set -uo pipefail
cd "$(dirname "$0")/.."
out=${1:-target/compile-all}
[ -d target/aar ] && [ -s target/classpath.txt ] ||
  mvn -B -q generate-sources dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null || exit 1
rm -rf "$out" && mkdir -p "$out/classes"
bash tools/android-build.sh --r "$out/r" > "$out/errors.txt" 2>&1 || { echo "aapt failed:"; cat "$out/errors.txt"; exit 0; }
find src/main/java stubs "$out/r" -name '*.java' > "$out/sources.txt"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -d "$out/classes" -cp "target/classes:$(cat target/classpath.txt)" \
  @"$out/sources.txt" > "$out/errors.txt" 2>&1
echo "errors per folder:"
grep -E '^[^ ]+\.java:[0-9]+: error:' "$out/errors.txt" | sed -E 's#/[^/]+\.java:.*##' | sort | uniq -c | sort -rn
echo "total: $(grep -cE '^[^ ]+\.java:[0-9]+: error:' "$out/errors.txt") errors in" \
  "$(grep -E '^[^ ]+\.java:[0-9]+: error:' "$out/errors.txt" | cut -d: -f1 | sort -u | wc -l) files (the list: $out/errors.txt)"
