#!/usr/bin/env bash
# Unpacks the AARs Maven copied (classes onto the class path, resources beside them) and runs
# Debian's aapt once over the app's, Capacitor's and every AAR's resources: R classes for each
# package and one resource apk (with the assets) for Robolectric.
# Usage: android-resources.sh AAR_DIR WORK_DIR CLASSES_DIR CAPACITOR_RES FRAMEWORK_APK R_DIR
set -euo pipefail
aars=$1 work=$2 classes=$3 capres=$4 framework=$5 rdir=$6
top=$(cd "$(dirname "$0")/.." && pwd)
sources=(-S "$top/src/main/res" -S "$capres")
packages=com.getcapacitor.android
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$work/aar/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'; done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages="$packages:$package"
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither the API 31 attribute android:lStar nor the short <id name="x"/> form.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' {} +
    sources+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" "${sources[@]}" -A "$work/assets" \
  -I "$framework" -J "$rdir" --extra-packages "$packages" -F "$work/resources.apk"
