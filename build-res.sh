#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar-files: their classes go to target/classes,
# their resources are linked with the app's own by Debian's aapt, which writes R and the resource package.
set -e
FRAMEWORK="$1"
T=target
mkdir -p $T/aars $T/classes $T/generated-sources/r
RES=""
PKGS=""
for aar in $T/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aars/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && unzip -qo "../../../$aar")
    fi
    if [ -f "$dir/classes.jar" ]; then
        (cd $T/classes && unzip -qo "../aars/$name/classes.jar")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES="$RES -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        PKGS="${PKGS:+$PKGS:}$pkg"
    fi
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    --extra-packages "$PKGS" -I "$FRAMEWORK" $ASSETS -J $T/generated-sources/r -F $T/resources.ap_
