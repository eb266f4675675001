#!/usr/bin/env bash
# Unzips each AAR in $1/deps into $1/aar/<name>, and every classes.jar into $1/classes.
# aapt 1 rejects <id name="x"/> in values files: it is rewritten to <item type="id" name="x"/>.
set -e
target=$1
rm -rf "$target/aar"; mkdir -p "$target/aar"
mkdir -p "$target/classes"
for aar in "$target"/deps/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$target/aar/$name"
    if [ -f "$target/aar/$name/classes.jar" ]; then unzip -qo "$target/aar/$name/classes.jar" -d "$target/classes" -x 'META-INF/*'; fi
    if [ -d "$target/aar/$name/res" ]; then
        find "$target/aar/$name/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
done
