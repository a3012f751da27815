#!/usr/bin/env bash
# Android resource step of the Maven build (maven-antrun, generate-sources).
#   $1 project basedir   $2 target dir   $3 app package
# 1. unpacks every AAR copied to target/aars/*.aar: res/ and manifest into target/aars/<name>/,
#    classes.jar and libs/*.jar merged into target/aar-classes/ (one classpath dir)
# 2. aapt (v1) over src/main/res + every AAR's res against API 29 framework-res:
#    R.java for the app and every AAR package, target/resources.ap_ for Robolectric
# 3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1; TARGET=$2; PKG=$3
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$TARGET/aars
CLASSES=$TARGET/aar-classes
RDIR=$TARGET/generated-sources/r
APK=$TARGET/resources.ap_
MANIFEST=$BASE/src/main/AndroidManifest.xml

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

mkdir -p "$CLASSES" "$RDIR"
res_args=()
extra_pkgs=()
for aar in "$AARS"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$AARS/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$CLASSES"; fi
    done
    # aapt v1 rejects a format on a framework attr inside <declare-styleable>
    # (constraintlayout 2.x: <attr format="float" name="android:alpha"/>); aapt2 ignores it
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec \
        sed -i -E -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
                  -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
    fi
    touch "$dir"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$p" ]; then extra_pkgs+=("$p"); fi
  fi
done

rm -f "$CLASSES/META-INF/MANIFEST.MF"
extra=$(printf '%s\n' "${extra_pkgs[@]}" | sort -u | paste -sd:)
# skipped when nothing it reads changed since the last resources.ap_
if [ -f "$APK" ] && [ -z "$(find "$BASE/src/main/res" "$MANIFEST" "$AARS" "$0" -newer "$APK" -print -quit)" ]; then
  echo "resources up to date"
else
  aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$MANIFEST" \
    -S "$BASE/src/main/res" "${res_args[@]}" \
    -I "$FRAMEWORK_RES" \
    --custom-package "$PKG" \
    --extra-packages "$extra" \
    -J "$RDIR" \
    -F "$APK"
fi

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$PKG
PROPS
