#!/usr/bin/env bash
# Does for the Maven build what the Android Gradle plugin would: unpacks each AAR's classes onto the
# class path (test-only AARs onto the test class path), compiles the app's and the AARs' resources
# with Debian's aapt into R.java and a resource APK, and points Robolectric at them.
# Usage: prepare-android.sh <project dir> <build dir>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar/unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# Debian's aapt knows the framework attributes of its framework-res.apk (API 29) only.
aapt dump resources "$framework" | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$work/framework-attrs"

res_args=()
packages=()
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  main=false
  [ -f "$target/aar/main/$name.aar" ] && main=true
  out=$target/test-classes
  $main && out=$target/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
  rm -rf "$out/module-info.class" "$out/META-INF/versions"
  $main || continue
  if [ -d "$dir/res" ]; then
    # Rewrites what Debian's aapt rejects: <id name="x"/> in values, and newer framework attributes.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    { grep -rhoE 'android:[A-Za-z0-9_]+' "$dir/res" || true; } | sed 's/android://' | sort -u | comm -23 - "$work/framework-attrs" | while read -r attr; do
      find "$dir/res" -name '*.xml' -exec perl -0pi -e "s#<attr name=\"android:$attr\"[^>]*/>##g; s#<item name=\"android:$attr\">[^<]*</item>##g; s#\\s+android:$attr=\"[^\"]*\"##g" {} +
    done
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=cz.ixneria.tv
EOF
