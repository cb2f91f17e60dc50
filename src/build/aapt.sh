#!/bin/bash
# Unpacks the AAR dependencies (classes onto the class path, res for aapt) and runs Debian's aapt:
# it writes R.java for the app and each library, and target/resources.ap_ that Robolectric reads.
set -euo pipefail
TARGET=$(realpath "$1"); FRAMEWORK=$2; GEN=$TARGET/generated-sources/r
mkdir -p "$GEN" "$TARGET/classes" "$TARGET/test-classes"
unpack() { # <aar-files dir> <unpack dir> <classes dir>
  local src=$1 out=$2 classes=$3 f name jar
  [ -d "$src" ] || return 0
  for f in "$src"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    if [ ! -d "$out/$name" ] || [ "$f" -nt "$out/$name" ]; then
      rm -rf "$out/$name"; mkdir -p "$out/$name"
      (cd "$out/$name" && jar xf "$f")
      for jar in "$out/$name/classes.jar" "$out/$name"/libs/*.jar; do
        [ -e "$jar" ] || continue
        (cd "$classes" && jar xf "$jar" && rm -rf META-INF)
      done
    fi
  done
}
unpack "$TARGET/aar-files" "$TARGET/aar" "$TARGET/classes"
unpack "$TARGET/aar-files-test" "$TARGET/aar-test" "$TARGET/test-classes"
res_args=(-S src/main/res); pkgs=()          # app res first: leftmost -S wins
for d in "$TARGET"/aar/*/; do
  d=${d%/}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
extra=$(printf "%s\n" "${pkgs[@]}" | sort -u | paste -sd:)
asset_args=(); [ -d src/main/assets ] && asset_args=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${res_args[@]}" "${asset_args[@]}" -J "$GEN" --extra-packages "$extra" -F "$TARGET/resources.ap_"
echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs, R for app + $extra"
