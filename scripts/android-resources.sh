#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that dependency:copy-dependencies put under
# target/aar (classes into target/classes, or target/test-libs for test scope), makes R for the app
# and every library package and the resource package target/resources.ap_ with Debian's aapt,
# writes Robolectric's test_config.properties, and copies OpenCV's native library for this machine
# to target/native/libopencv_java3.so (the name ScannerApplication loads).
# Arguments: the target folder, the path of the openpnp OpenCV jar.
set -euo pipefail
target=$1
opencv_jar=$2
base=$(dirname "$target")
unpacked=$target/aar-unpacked
rm -rf "$unpacked"
resources=()
packages=()
for aar in "$target"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=$unpacked/$scope/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  classes=$target/classes
  if [ "$scope" = test ]; then
    classes=$target/test-libs
  fi
  mkdir -p "$classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -qo "$jar" -d "$classes"
    fi
  done
  if [ "$scope" != test ]; then
    if [ -d "$dir/res" ]; then
      resources+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${resources[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$target/resources.ap_" \
  > "$target/test-classes/com/android/tools/test_config.properties"

case "$(uname -m)" in
  aarch64|arm64) platform=linux/ARMv8 ;;
  *) platform=linux/x86_64 ;;
esac
mkdir -p "$target/native"
unzip -p "$opencv_jar" "nu/pattern/opencv/$platform/libopencv_java490.so" > "$target/native/libopencv_java3.so"
