#!/usr/bin/env bash
# Unpacks the support library's AARs, puts their classes on the class path (androidx.test's on the
# test class path), and has Debian's aapt make R for the app, the SDK and the support packages,
# and the resources file (with the assets) that Robolectric reads.
set -euo pipefail
cd target
mkdir -p classes test-classes generated-sources/r
res=()
for aar in aar/*.aar test-aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    out=classes
    case "$aar" in test-aar/*) out=test-classes ;; esac
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out"; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S ../src/main/res "${res[@]}" -A ../src/main/assets \
    --extra-packages com.netease.ps.nemu.nemu_cloner_sdk:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:android.support.v7.appcompat:android.support.v7.recyclerview \
    -J generated-sources/r -F cloner.ap_
