#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files: their classes go to target/classes,
# their resources are linked with ours by Debian's aapt (v1), which writes R for our package
# and for every library package, and the resource package that Robolectric loads.
set -euo pipefail
framework=$1
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
stamp=$t/aar/.done
if [ ! -f $stamp ] || [ -n "$(find $t/aar-files -newer $stamp -name '*.aar')" ]; then
  rm -rf $t/aar
  for f in $t/aar-files/*.aar; do
    d=$t/aar/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes -x 'META-INF/*' 2>/dev/null
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $t/classes -x 'META-INF/*' 2>/dev/null; done
    if [ -d "$d/res" ]; then
      # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#android:lStar="[^"]*"##g' -e '/<item name="android:lStar">.*<\/item>/d' \
        -e '/<attr name="android:lStar"[^>]*\/>/d' {} +
    fi
  done
  touch $stamp
fi
res=(-S src/main/res)
packages=()
for d in $t/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && packages+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/playet.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/playet.ap_
android_custom_package=app.syrevia.playet
PROPS
