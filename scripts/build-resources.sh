#!/usr/bin/env bash
# Unpacks the AARs that the dependency plugin copied into target/aar, puts their classes on the
# class path, links the app's, Capacitor's and the libraries' resources with Debian's aapt into
# target/app.ap_ and writes every library R into target/generated-sources/aapt. The app's own
# R.java stays a source file, its ids pinned by res/values/public.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
gen=$target/generated-sources/aapt
rm -rf "$target/aar-res" "$gen" "$target/assets"
mkdir -p "$target/classes" "$target/test-classes" "$target/aar-res" "$gen" "$target/assets"

unpack() { # $1 = aar, $2 = folder that gets its classes
  local name dir
  name=$(basename "$1" .aar)
  dir=$target/aar-res/$name
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
  return 0
}
for aar in "$target"/aar/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar-test/*.aar; do unpack "$aar" "$target/test-classes"; done

res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for dir in "$target"/aar-res/*/; do
  [ -d "$dir/res" ] || continue
  # Debian's aapt (API 29) knows neither <id name=…/> nor the API 31 attribute android:lStar.
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res_args+=(-S "$dir/res")
  packages+=":$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done

cp -r src/main/assets/. "$target/assets/"
cp -r "$capacitor/assets/." "$target/assets/"
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$target/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$packages" -F "$target/app.ap_"
rm -f "$gen/com/calnefen/yunying/shell/R.java"
