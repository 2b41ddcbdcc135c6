#!/bin/bash
# Unzips each AAR that maven-dependency-plugin copied to <target>/aars: its classes into
# <target>/classes, its resources into <target>/aar-res/<name>, rewritten where Debian's aapt 1
# can't read them; the AARs' packages are listed in <target>/aar-packages.txt for aapt.
set -e
target="$1"
rm -rf "$target/aar-res" "$target/aar-tmp"
mkdir -p "$target/classes" "$target/aar-res"
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    tmp="$target/aar-tmp/$name"
    mkdir -p "$tmp"
    unzip -q -o "$aar" -d "$tmp"
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
        res="$target/aar-res/$name"
        mv "$tmp/res" "$res"
        rm -rf "$res"/*-v3[0-9]* "$res"/*-v3[0-9]
        find "$res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
            s/<id name=/<item type="id" name=/g;
            s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
            s/<attr format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g;
            s/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
        ' {} +
        find "$res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
        packages+=("$(grep -o 'package="[^"]*"' "$tmp/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
(IFS=:; echo "${packages[*]}") > "$target/aar-packages.txt"
rm -rf "$target/aar-tmp"
