#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that dependency:copy-dependencies put in
# target/aars, puts their classes into target/classes, links the app's and the AARs' resources with
# Debian's aapt (R.java for every package, and the resource apk), and writes Robolectric's test config.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
t="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 reads no <id name="x"/> in values files.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"( */>|></id>)#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"; done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --non-constant-id --auto-add-overlay \
  -J "$t/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" -A "$root/src/main/assets" \
  --extra-packages "$extra" -I "$framework" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.branenex.penaltystrike
CONF
