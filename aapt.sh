#!/usr/bin/env bash
# Compiles the app's resources together with those of every library in libs/target/aar into
# target/app.ap_ (read by Robolectric) and writes R.java for the app and each library package.
set -e
cd "$(dirname "$0")"
args=(-S src/main/res)
packages=()
for lib in libs/target/aar/*/; do
    [ -d "$lib/res" ] && args+=(-S "$lib/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/app.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
