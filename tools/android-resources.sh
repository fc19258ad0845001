#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on Maven's class paths (target/classes for
# main, target/test-classes for test) and makes R and the resource package with Debian's aapt.
# Usage: android-resources.sh FRAMEWORK_RES_APK
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
target=$PWD/target

# $1: main or test, $2: the class folder that gets the AARs' classes.
unpack() {
    mkdir -p "$2"
    for aar in "$target/aar/$1"/*.aar; do
        [ -f "$aar" ] || continue
        dir=$target/aar-unpacked/$1/$(basename "$aar" .aar)
        [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# aapt v1 reads neither <id name="x"/> nor API-31 attributes, so it gets rewritten copies of the AAR resources.
resources=()
packages=()
for dir in "$target"/aar-unpacked/main/*/; do
    name=$(basename "$dir")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
    [ -d "$dir/res" ] || continue
    copy=$target/aar-res/$name
    rm -rf "$copy" && mkdir -p "$target/aar-res"
    cp -r "$dir/res" "$copy"
    find "$copy" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    resources+=(-S "$copy")
done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'com.evvinex.diary' | sort -u | paste -sd:)
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Robolectric finds the manifest and resources through this file on the test class path.
config=$target/generated-test-resources/android/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.evvinex.diary
PROPERTIES
