#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun at generate-sources):
# unpacks the AARs' classes onto the class paths, links the resources with Debian's aapt
# (R for the app and every library package), tells Robolectric where they are, and builds
# the native library with g++.
set -euo pipefail
T=$1; JH=$2; B=$(dirname "$T")
APP=com.color.by.number.color.ly.number.draw
X=$T/aar-x; GEN=$T/generated-sources/r
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes" "$T/native"
RES=(); PKGS=com.facebook:com.support.our:com.norvomex.svgpixelnative
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for a in "$T"/aars/$scope/*.aar; do
    [ -f "$a" ] || continue
    d=$X/$scope/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/*'
    done
    [ $scope = main ] || continue
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    PKGS=$PKGS:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  done
done
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$B/src/main/res" "${RES[@]}" "${ASSETS[@]}" \
  -J "$GEN" --custom-package $APP --extra-packages "$PKGS" -F "$T/app.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=$APP
PROPS
if ls "$B"/src/main/cpp/*.cpp >/dev/null 2>&1; then
  g++ -shared -fPIC -O2 -std=c++17 -I"$JH/include" -I"$JH/include/linux" "$B"/src/main/cpp/*.cpp \
    -o "$T/native/libgpuimage-library.so"
fi
