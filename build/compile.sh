#!/usr/bin/env bash
# Compiles the main code, run by Maven (pom.xml, exec plugin): src/main/java and stubs/java less the files named in
# build/not-compiled.txt (one path a line), and the R classes that aapt wrote.
set -euo pipefail
BASE=$1; BUILD=$2; CLASSES=$3; CP=$4
cd "$BASE"
find src/main/java stubs/java -name '*.java' | sort | grep -vxFf build/not-compiled.txt > "$BUILD/sources.txt" || true
find "$BUILD/generated-sources/r" -name '*.java' >> "$BUILD/sources.txt"
javac -J-Xmx2g -nowarn -Xlint:-options -source 8 -target 8 -encoding UTF-8 -Xmaxerrs 100000 -proc:none \
  -d "$CLASSES" -cp "$CLASSES:$CP" @"$BUILD/sources.txt"
