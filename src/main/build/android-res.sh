#!/bin/bash
# Unpacks the AARs that dependency:copy-dependencies left in <build dir>/aars, puts their classes on the
# class path (androidx.test's for the tests only) and links the app's resources with the AARs' through aapt,
# which writes com.dorlavex.brooklyn.R, the same ids as com.dorlavex.core.R and each AAR's R.
set -e
t=$1
res=()
pkgs=com.dorlavex.core:com.dorlavex.transitcore
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"
for a in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$a" .aar)"
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$a")
    case "$(basename "$a")" in androidx.test*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then (cd "$out" && jar xf "$j"); fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
rm -rf "$t/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A "$t/assets" -I "$2" --extra-packages "$pkgs" -J "$t/generated-sources/r" -F "$t/resources.ap_"
