#!/usr/bin/env bash
# unpack-aars.sh AARDIR OUTDIR CLASSESDIR
# Unpacks every AAR in AARDIR into OUTDIR/<name>/ (res/, AndroidManifest.xml, R.txt, ...)
# and merges each AAR's classes.jar and libs/*.jar into CLASSESDIR.
set -euo pipefail
aars=$1 out=$2 classes=$3
mkdir -p "$out" "$classes"
for f in "$aars"/*.aar; do
  n=$(basename "$f" .aar)
  d="$out/$n"
  if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; touch "$d/.done"
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$classes"; fi
  done
done
rm -f "$classes"/META-INF/MANIFEST.MF "$classes"/META-INF/*.SF "$classes"/META-INF/*.RSA "$classes"/META-INF/*.DSA
