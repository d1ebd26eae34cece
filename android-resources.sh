#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in target/aars, puts their classes in target/classes,
# and runs Debian's aapt over the app's and the AARs' resources: R classes go to
# target/generated-sources/r, the resource package to target/radioBanten.ap_, and Robolectric is
# pointed at both through target/test-classes/com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
target="$PWD/target"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
resdirs=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aars/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$target/classes"
        fi
    fi
    [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    ${extra:+--extra-packages "$extra"} -F "$target/radioBanten.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/radioBanten.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.selberia.radioBanten
PROPS
