#!/usr/bin/env bash
# Puts the AAR libraries' classes on the class paths and builds the app's resources with theirs:
# target/resources.ap_ for Robolectric, and an R class for each library package that has resources.
# Maven (maven-dependency-plugin) has copied the AARs to target/aars before this runs.
set -euo pipefail
cd "$(dirname "$0")/../.."
framework=$1
target=target
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    # androidx.test:monitor serves the tests only.
    classes="$target/classes"
    case "$name" in monitor-*) classes="$target/test-classes" ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || true
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt (Android 10) knows no android:lStar and refuses <id name=".."/> in values.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e '/android:lStar/d' -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
common=(-f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework")
aapt package "${common[@]}" -A src/main/assets -F "$target/resources.ap_"
for package in "${packages[@]}"; do
    aapt package "${common[@]}" -m -J "$target/generated-sources/r" --custom-package "$package"
done
