#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs (classes into target/classes, test-only ones
# into target/test-classes), links the app's and the AARs' resources with Debian's aapt into R
# classes and target/resources.ap_, and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar
RES=(-S src/main/res)
PKGS=()
for f in $T/test-aars/*.aar; do
    n=$(basename "$f" .aar)
    d=$T/aar/$n
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -qo "$f" -d "$d"
    fi
    if [ -f "$T/aars/$n.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    if [ -f "$T/aars/$n.aar" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        RES+=(-S "$d/res")
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${RES[@]}" -A src/main/assets \
    --extra-packages "$EXTRA" -J $T/generated-sources/r -F $T/resources.ap_
B=$(pwd)/$T
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_resources=$(pwd)/src/main/res
android_merged_assets=$(pwd)/src/main/assets
android_resource_apk=$B/resources.ap_
android_custom_package=com.renribex.droid.statistics
EOF
