#!/usr/bin/env bash
# The Android part of the build, run by Maven at generate-sources:
# puts the AARs' classes on the class paths (target/classes, target/test-classes for test-only
# ones) and runs aapt over src/main/res and the AARs' res/, making R.java for
# com.telvero.library and each AAR's package, and the resource apk Robolectric loads; builds the
# project's JNI library libndk with gcc for this machine into target/native.
set -euo pipefail
target=$1 framework=$2 jdk=$3
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$target/native/libndk.so" "$base/src/main/jni/ndk.c"

resdirs=() packages=()
for aar in "$target"/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$work/$name"
    for jar in "$work/$name/classes.jar" "$work/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$work/$name/res" ] && [ -n "$(ls -A "$work/$name/res")" ]; then
        # aapt 1 rejects <id name=.../> in value files
        find "$work/$name/res" -path '*/values*/*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*(/>|></id>)#<item type="id" name="\1"/>#g' {} +
        resdirs+=(-S "$work/$name/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$target"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    [ -f "$target/aars/main/$name.aar" ] && continue
    unzip -q -o "$aar" classes.jar -d "$work/test-$name"
    unzip -q -o "$work/test-$name/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
done

own=()
[ -d "$base/src/main/res" ] && own+=(-S "$base/src/main/res")
[ -d "$base/src/main/assets" ] && own+=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --custom-package com.telvero.library \
    "${own[@]}" "${resdirs[@]}" ${extra:+--extra-packages "$extra"}
