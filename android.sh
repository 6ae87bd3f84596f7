#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R and the resource apk with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
t=target; x=$t/aar-x; mkdir -p $t/classes $t/test-classes/com/android/tools $t/android $t/generated-sources/r
res=(-S src/main/res); pkgs=()
for aar in $t/aar/test/*.aar; do
  n=$(basename "$aar" .aar); d=$x/$n
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$aar" -d "$d"; }
  if [ -f "$t/aar/main/$n.aar" ]; then out=$t/classes
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  else out=$t/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/android/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.syritix.lovequotes\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/android/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
