#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs listed in target/aars-*.txt into the class
# folders, packs the app's and the AARs' resources with aapt into target/app.ap_ (R classes of the
# AARs into target/generated-sources/aapt; the app's own R is the checked-in R.java), and points
# Robolectric at the manifest and resources.
set -euo pipefail
t=$PWD/target
gen=$t/generated-sources/aapt
rm -rf "$t/aar" "$gen"
mkdir -p "$t/aar" "$gen" "$t/classes" "$t/test-classes/com/android/tools"

# unpack AAR DEST: classes.jar and libs/*.jar into DEST, META-INF kept (kotlinc reads .kotlin_module)
unpack() {
  local dir=$t/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
}

read -r -d '' main < "$t/aars-main.txt" || true
read -r -d '' all < "$t/aars-test.txt" || true
IFS=: read -r -a main <<< "$main"
IFS=: read -r -a all <<< "$all"

res=() packages=()
for aar in "${main[@]}"; do
  unpack "$aar" "$t/classes"
  dir=$t/aar/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "${all[@]}"; do
  if [[ " ${main[*]} " != *" $aar "* ]]; then unpack "$aar" "$t/test-classes"; fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$t/app.ap_"
rm "$gen/com/tallero/aemsconnect/R.java"

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/app.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
