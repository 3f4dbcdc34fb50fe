#!/bin/bash
# Unzips the classes of each AAR into target/classes and links all resources with aapt:
# R.java for the app and every library package, and the resource APK that Robolectric reads.
set -e
cd "$(dirname "$0")"
t=target; mkdir -p src/main/assets $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res); pk=()
for f in $t/aar/*.aar; do
  d=${f%.aar}; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pk+=("$p")
done
for f in $t/aar-test/*.aar; do unzip -qo "$f" classes.jar -d "${f%.aar}" && unzip -qo "${f%.aar}/classes.jar" -d $t/test-classes -x 'META-INF/*'; done
extra=$(IFS=:; echo "${pk[*]}")
# Audio assets are opened with openFd, so they are stored uncompressed.
aapt package -f -m --auto-add-overlay -0 mp3 -0 wav -0 ogg -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
P
