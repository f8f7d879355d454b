#!/usr/bin/env bash
# Run by Maven (pom.xml) before compiling. Maven puts no AAR on a class path and no Android build
# runs here, so this unpacks the AARs that Maven copied to target/aar: their classes go to
# target/classes, and their resources are compiled with the app's and Capacitor's by Debian's aapt
# into target/resources.ap_, with an R class for Capacitor and for each library package. Then it
# tells Robolectric where the manifest, the resources and the assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-unpacked target/generated-sources/r
mkdir -p target/classes target/aar-unpacked target/generated-sources/r target/test-classes/com/android/tools
res=()
packages=()
for aar in target/aar/*.aar; do
    dir=target/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 knows neither android:lStar (API 31) nor the <id name="..."/> shorthand.
        find "$dir/res" -name '*.xml' -exec sed -i -E -e '/<attr name="android:lStar"/d' \
            -e 's/ android:lStar="[^"]*"//g' -e 's/<id name="([^"]*)" *\/>/<item type="id" name="\1" \/>/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# The app's R is src/main/java's R.java, so aapt writes none for the app's package.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A "$capacitor/assets" -F target/resources.ap_ \
    -J target/generated-sources/r --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_merged_assets=$PWD/$capacitor/assets
PROPERTIES
