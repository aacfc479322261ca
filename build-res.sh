#!/bin/bash
# Does the Android Gradle plugin's part for Maven: unpacks the AARs that maven-dependency-plugin
# copied to target/aar, then links all resources into target/app.ap_ and writes their R classes.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=com.getcapacitor.android
mkdir -p classes res assets
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] && res+=("$dir/res")
  pkgs+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
res+=("$cap/res" ../src/main/res)
flat=()
for r in "${res[@]}"; do
  out=res/$(echo "$r" | tr / _).zip
  aapt2 compile --dir "$r" -o "$out"
  flat+=(-R "$out")
done
cp -r "$cap/assets/." ../src/main/assets/. assets/
aapt2 link -o app.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest ../src/main/AndroidManifest.xml --auto-add-overlay "${flat[@]}" -A assets \
  --java generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$pkgs"
