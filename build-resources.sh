#!/usr/bin/env bash
# Called by the pom (generate-sources): puts each AAR's classes on the class path, makes R for the app and
# for each library that has resources, the resource APK that Robolectric reads, and its test_config.properties.
set -e
t="$1"; base="$2"; framework="$3"
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
unzip -o -q "$t/pulltorefresh.apklib" -d "$t/pulltorefresh"
res="-S src/main/res -S $t/pulltorefresh/res"
pkgs=com.handmark.pulltorefresh.library
for a in "$t"/aars/*.aar; do
  d="$t/aars/$(basename "$a" .aar)"
  rm -rf "$d"; mkdir -p "$d"; unzip -o -q "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -o -q "$d/classes.jar" -d "$t/classes" -x "META-INF/*" || [ $? = 11 ]; fi
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml $res \
  --extra-packages "$pkgs" -I "$framework" -F "$t/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.jalrirel.xms\n' \
  "$t/resources.ap_" "$base/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
