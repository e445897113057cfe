#!/usr/bin/env bash
# Does what the Android build tools would do for this Maven build (run by pom.xml at generate-sources):
# puts the classes of the unpacked AARs on the class path, makes R.java for the app and for each AAR
# that has resources with Debian's aapt, and writes the resource package and the config that
# Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
PKG=com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for file in "$T"/aars/*.aar; do
    aar="${file%.aar}"
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && { unzip -qo "$aar/classes.jar" -d "$T/classes" || [ $? = 11 ]; }  # 11: no classes
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    -F "$T/app.ap_" ${extra:+--extra-packages "$extra"}
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$PKG
PROPS
