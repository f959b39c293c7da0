#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and resources.ap_ with aapt (run in target/).
# Usage: resources.sh <basedir> <framework-res.apk>   (main)   |   resources.sh <basedir> test
set -euo pipefail
base=$1
if [ "$2" = test ]; then
    for aar in aar/test/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -x META-INF/MANIFEST.MF -d test-classes
        done
    done
    exit 0
fi
mkdir -p classes generated-sources/r
res_args=(-S "$base/src/main/res")
packages=()
for aar in aar/main/*.aar; do
    dir=${aar%.aar}; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -x META-INF/MANIFEST.MF -d classes
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads older resource syntax only.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' {} +
        find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf generated-sources/r && mkdir -p generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$2" \
    "${res_args[@]}" --extra-packages "$extra" -J generated-sources/r -F resources.ap_
