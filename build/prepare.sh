#!/usr/bin/env bash
# Unpacks the AARs' classes onto the class path and links the app's res/ with the libraries'
# res/ in one Debian aapt run; writes R for the app and each library package, the resource
# package (.ap_) and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/gen-r" "$T/libres"; mkdir -p "$T/gen-r" "$T/libres" "$T/aars" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res); pkgs=()
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); [ -d "$T/aars/$n" ] || unzip -oq "$f" -d "$T/aars/$n"
done
for d in "$T"/aars/*/; do
  name=$(basename "$d")
  [ -f "$d/classes.jar" ] && unzip -oq "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' >/dev/null
  [ -f "$d/AndroidManifest.xml" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$T/libres/$name"
    # aapt 1 reads <id name="x"/> in values as an error.
    find "$T/libres/$name" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$T/libres/$name")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.alvoro.tv.demo | paste -sd: -)
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen-r" -F "$T/app.ap_" --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.alvoro.tv.demo
PROPS
