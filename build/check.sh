#!/usr/bin/env bash
# Developer check, beside the Maven build: compiles the main code with javac and prints the compile errors.
#   bash build/check.sh [PATH...]  compiles the whole tree (build/not-compiled.txt ignored) and prints the errors of
#                                  the files under the given paths (all errors when none is given).
#   bash build/check.sh --list     recomputes build/not-compiled.txt: the files that fail to compile, and those that
#                                  only compile with them, until the rest compiles.
# Its build folder is $BUILD_DIR (default target-check), so that several checks can run side by side.
set -uo pipefail
cd "$(dirname "$0")/.."
B=${BUILD_DIR:-$PWD/target-check}; mkdir -p "$B"
mvn -q process-resources -DbuildDir="$B" >"$B/check.log" 2>&1 || { cat "$B/check.log"; exit 1; }
mvn -q dependency:build-classpath -DbuildDir="$B" -Dmdep.outputFile="$B/cp.txt" -Dmdep.includeScope=compile >>"$B/check.log" 2>&1 || { cat "$B/check.log"; exit 1; }
CP="$B/classes:$(cat "$B/cp.txt")"
find src/main/java stubs/java "$B/generated-sources/r" -name '*.java' | sort > "$B/all.txt"
compile() { # $1: source list file; writes $B/errors.txt
  rm -rf "$B/check-classes"; mkdir -p "$B/check-classes"
  javac -J-Xmx2g -nowarn -Xlint:-options -source 8 -target 8 -encoding UTF-8 -Xmaxerrs 100000 -proc:none \
    -d "$B/check-classes" -cp "$CP" @"$1" > "$B/errors.txt" 2>&1
}
if [ "${1:-}" = "--list" ]; then
  # the files left out for good (old copies; see README) stand below the marker line and stay
  MARK='# left out for good (see README):'
  sed -n "/^$MARK/,\$p" build/not-compiled.txt | grep -v '^#' > "$B/keep.txt" || true
  cp "$B/keep.txt" "$B/out.txt"
  while true; do
    grep -vxFf "$B/out.txt" "$B/all.txt" > "$B/in.txt"
    compile "$B/in.txt" && break
    grep -oP '^[^ :]+\.java(?=:[0-9]+: error)' "$B/errors.txt" | sort -u > "$B/bad.txt"
    [ -s "$B/bad.txt" ] || { cat "$B/errors.txt"; exit 1; }
    cat "$B/bad.txt" >> "$B/out.txt"
    echo "excluded $(wc -l < "$B/out.txt")"
  done
  { grep -E '^(src/main/java|stubs/java)/' "$B/out.txt" | grep -vxFf "$B/keep.txt" | sort
    if [ -s "$B/keep.txt" ]; then echo "$MARK"; cat "$B/keep.txt"; fi; } > build/not-compiled.txt
  echo "build/not-compiled.txt: $(wc -l < build/not-compiled.txt) files"
else
  compile "$B/all.txt"
  if [ $# -eq 0 ]; then cat "$B/errors.txt"; else
    python3 - "$B/errors.txt" "$@" <<'PY'
import re, sys
text = open(sys.argv[1], errors='replace').read()
blocks = re.split(r'\n(?=\S+\.java:\d+: error)', text)
for b in blocks:
    if any(b.startswith(p) or b.startswith('./' + p) for p in sys.argv[2:]): print(b)
PY
  fi
  echo "errors in all: $(grep -c ': error:' "$B/errors.txt")"
fi
