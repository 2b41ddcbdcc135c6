#!/bin/bash
# Makes R.java and the resources package (resources.ap_, with the assets) with Debian's aapt, from
# the app's manifest, resources and assets and the AARs' resources that libs unpacked; then writes
# the test config that tells Robolectric where they are.
set -e
main="$1"; libs="$2"; out="$3"
overlays=()
for res in "$libs"/aar-res/*; do overlays+=(-S "$res"); done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${overlays[@]}" \
    -A "$main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(cat "$libs/aar-packages.txt")" -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$out/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_custom_package=com.lanralix.android.phrase
END
