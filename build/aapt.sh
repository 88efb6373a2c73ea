#!/usr/bin/env bash
# Run by exec-maven-plugin at generate-sources, in the project dir:
#   bash build/aapt.sh ${project.build.directory} ${android.package}
# maven-dependency-plugin has already copied every AAR (transitively, all scopes) to $T/aar.
#  1. unzip each AAR to $T/aar-x/<name>; its classes.jar (+ libs/*.jar) into $T/classes,
#     which is on javac's and surefire's class paths;
#  2. aapt v1 over src/main/res + every AAR's res/ -> R.java for the app and for each AAR
#     package (androidx.appcompat.R, ...) in $T/generated-sources/r, and resources in $T/app.ap_;
#  3. write com/android/tools/test_config.properties so Robolectric loads $T/app.ap_.
set -euo pipefail
T=${1:-target}; PKG=${2:-}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FW" ] || {
  echo "need: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
S=(); P=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 doesn't know aapt2's <id name="x"/> shorthand (lifecycle, savedstate use it)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    S+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"); fi
done
# aapt v1 needs package= in the manifest (AGP's namespace may have replaced it)
M="$T/AndroidManifest.xml"
sed "s/\${applicationId}/$PKG/g" src/main/AndroidManifest.xml > "$M"
grep -q 'package=' "$M" || sed -i "0,/<manifest/s//<manifest package=\"$PKG\"/" "$M"
A=(); if [ -d src/main/assets ]; then A=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$M" -S src/main/res "${S[@]}" "${A[@]}" \
  -I "$FW" --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$T/generated-sources/r" -F "$T/app.ap_"
T=$(cd "$T" && pwd)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$T/AndroidManifest.xml" "$T/app.ap_" \
  > "$T/test-classes/com/android/tools/test_config.properties"
rm -rf "$T/aar"   # copy-dependencies skips files already there: re-copy next time, so no stale versions pile up
