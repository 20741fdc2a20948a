#!/usr/bin/env bash
# Joins the androidx AARs that Maven copied to target/aar to the build (run by Maven, see pom.xml).
#   main: unpacks their classes into target/classes and makes R and the resource apk with aapt.
#   test: unpacks the classes of the test-only AARs into target/test-classes.
set -euo pipefail
target=target
unpack() { # unpack AAR into-folder
    local dir=$target/aar/unpacked/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}
if [ "$1" = test ]; then
    for aar in $target/aar/test/*.aar; do
        [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" $target/test-classes
    done
    exit 0
fi
mkdir -p $target/classes $target/generated-sources/r
res=(-S src/main/res) packages=()
for aar in $target/aar/main/*.aar; do
    unpack "$aar" $target/classes
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 takes <item type="id" .../> only, not the short <id .../>
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -J $target/generated-sources/r \
    -M src/main/AndroidManifest.xml "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F $target/beginner.ap_
