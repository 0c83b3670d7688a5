#!/bin/bash
# Does the Android Gradle plugin's part for Maven: unpacks the AARs that Maven copied to target/aars,
# puts their classes into target/classes, and runs Debian's aapt over the app's and the libraries'
# resources, which makes target/resources.ap_ and the libraries' R classes. The app's own R stays the
# hand-written src/main/java/.../R.java: res/values/public.xml pins every resource to its id there.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aar
gen=$target/generated-sources/aapt
mkdir -p "$aars" "$target/classes" "$gen" "$target/test-classes/com/android/tools"

packages=()
res_args=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # This aapt (API 29) rejects <id name="x"/> in values files and the API 31 attribute lStar.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' {} +
            find "$dir/res" -name '*.xml' -exec sed -i -E 's#\s*android:lStar="[^"]*"##g; /<attr name="android:lStar"\s*\/>/d; /<item name="android:lStar">[^<]*<\/item>/d' {} +
        fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done

rm -rf "$gen"; mkdir -p "$gen"
rm -f "$target/stubs/ready"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" -I "$framework" -F "$target/resources.ap_" -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's R is src/main/java/com/garrator/craveplay/R.java.
rm -f "$gen/com/garrator/craveplay/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.garrator.craveplay
EOF
