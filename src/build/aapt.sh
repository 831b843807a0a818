#!/usr/bin/env bash
# Does for Maven what Android's build tools would: puts each AAR's classes on the class path,
# packs the app's manifest, resources and assets with aapt into target/app.ap_ (which Robolectric
# reads through test_config.properties) and writes R classes for the libraries' own ids.
# Usage: aapt.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1 framework=$2
root=$(cd "$(dirname "$0")/../.." && pwd)
work=$target/aapt
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/ids/values" "$work/r" "$target/classes" "$target/generated-sources/r"
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$work/aar/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" classes.jar 'libs/*.jar' R.txt AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  if grep -q '^int id ' "$dir/R.txt" 2>/dev/null; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    sed -n 's/^int id \([A-Za-z0-9_]*\) .*/    <item type="id" name="\1"\/>/p' "$dir/R.txt" >> "$work/ids.txt"
  fi
done
{ echo '<resources>'; sort -u "$work/ids.txt"; echo '</resources>'; } > "$work/ids/values/ids.xml"
# Android 10's aapt knows no microphone service type; the real manifest keeps it.
sed 's/mediaPlayback|microphone/mediaPlayback/' "$root/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$work/AndroidManifest.xml" -S "$root/src/main/res" -S "$work/ids" \
  -A "$root/src/main/assets" -I "$framework" -F "$target/app.ap_" -J "$work/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is checked in; only the libraries' R classes are compiled.
rm "$work/r/ru/evnoria/app/R.java"
cp -r "$work/r/." "$target/generated-sources/r/"
mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$target/app.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
