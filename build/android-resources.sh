#!/usr/bin/env bash
# Android resource step of the Maven build (called by pom.xml in generate-sources):
# puts each unpacked AAR's classes on the class path (target/classes), runs Debian's aapt over the app's
# and the AARs' resources to write R.java for every package and the resource package (.ap_), and writes
# the test_config.properties through which Robolectric finds the manifest, the .ap_ and the assets.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
target="$1"
aars="$target/aars"
classes="$target/classes"
gen="$target/generated-sources/r"
mkdir -p "$classes" "$gen" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar-files/*.aar; do
  dir="$aars/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  fi
  if [ -f "$dir/classes.jar" ]; then
    (cd "$classes" && jar xf "$dir/classes.jar")
  fi
  for lib in "$dir"/libs/*.jar; do
    [ -f "$lib" ] && (cd "$classes" && jar xf "$lib")
  done
  # support-compat (for showcaseview's old names) brings androidx core's own resources: core's stay.
  if [ -d "$dir/res" ] && [[ "$dir" != */support-compat-* ]]; then
    # aapt (Android 10) rejects <id name="x"/> in values: write it as an item.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
rm -rf "$classes/META-INF/"*.kotlin_module.tmp 2>/dev/null || true
# The Kotlin compile writes to target/classes through this link (see pom.xml).
ln -sfn classes "$target/classes-kotlin"

extra=$(IFS=:; echo "${packages[*]}:com.velnelin.texacloudlib_industry4")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/app.ap_" \
  --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.velnelin.laserexaminer
PROPS
