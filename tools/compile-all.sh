#!/usr/bin/env bash
# Compiles all of src/main/java (with stubs/ and the generated R) whatever the pom excludes, without failing,
# and prints the number of compiler errors per folder. Run from the project root: bash tools/compile-all.sh
set -uo pipefail
cd "$(dirname "$0")/.."
mvn -B -q generate-sources dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null || exit 1
out=target/compile-all
rm -rf $out && mkdir -p $out/classes
find src/main/java stubs target/generated-sources/r -name '*.java' > $out/sources.txt
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -d $out/classes -cp "target/classes:$(cat target/classpath.txt)" \
  @$out/sources.txt > $out/errors.txt 2>&1
echo "errors per folder:"
grep -E '^[^ ]+\.java:[0-9]+: error:' $out/errors.txt | sed -E 's#/[^/]+\.java:.*##' | sort | uniq -c | sort -rn
echo "total: $(grep -cE '^[^ ]+\.java:[0-9]+: error:' $out/errors.txt) errors in $(grep -E '^[^ ]+\.java:[0-9]+: error:' $out/errors.txt | cut -d: -f1 | sort -u | wc -l) files (full list: $out/errors.txt)"
