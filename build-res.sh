#!/usr/bin/env bash
# Runs before compile (pom.xml, generate-sources): puts the unpacked AARs' classes where compile
# and tests see them, and makes the R classes with Debian's aapt (DESIGN.md, "Build").
set -euo pipefail
cd "$(dirname "$0")"
out=target/generated-sources/r
mkdir -p target/classes target/aars "$out"
res=() pkgs=()
for f in target/aar-files/*.aar; do
  d=target/aars/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
done
for aar in target/aars/*/; do
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$out" -F target/resources.ap_
# The project's own R.java files stand for these two.
rm -f "$out/com/example/cocacalculator/R.java" "$out/androidx/recyclerview/R.java"
