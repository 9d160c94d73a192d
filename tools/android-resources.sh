#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied under target/aars, puts their classes where
# javac, kotlinc and surefire see them, and links the app's resources with aapt into R classes and
# a resource apk that Robolectric reads (see src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
target=$1
gen=$2
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aars/unpacked
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes"

unpack() { # $1 folder of AARs, $2 folder for their classes
    find "$1" -name '*.aar' | sort | while read -r aar; do
        rel=${aar#"$1"/}
        dir=$unpacked/$(echo "${rel%.aar}" | tr '/' '_')
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
        done
        echo "$dir"
    done
}
unpack "$target/aars/main" "$target/classes" > "$target/aars/main.list"
[ -d "$target/aars/test" ] && unpack "$target/aars/test" "$target/test-classes" > /dev/null

# Library resources, largest R.txt first: a library's R.txt also lists what it builds on.
res_args=(-S "$base/src/main/res")
packages=(com.nornebex.videocollaboration.app)
while read -r dir; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done < <(while read -r d; do echo "$(stat -c %s "$d/R.txt" 2>/dev/null || echo 0) $d"; done < "$target/aars/main.list" | sort -rn | cut -d' ' -f2-)
extra=$(printf '%s\n' "${packages[@]}" | awk 'NF && !seen[$0]++' | paste -sd: -)

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$base/src/main/assets" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
