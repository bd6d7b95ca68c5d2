#!/usr/bin/env bash
# Unpacks the AARs copied into target/aars, puts their classes into target/classes, and runs Debian's
# aapt over the app's and the AARs' resources to make R.java and target/resources.ap_.
# Writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-res
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
res_args=()
packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-res/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && (cd $T/classes && unzip -q -o "../aar-res/$name/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
        # Debian's aapt knows only the long form of an id declaration.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$extra" -I "$FRAMEWORK" \
    -J $T/generated-sources/r -F $T/resources.ap_
# Classes of the test-only AAR (androidx.test:monitor) for Robolectric.
unzip -q -o $T/aars/test/*.aar classes.jar -d $T/aars/test
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dradaza.manager
PROPS
