#!/usr/bin/env bash
# Resource step of the build (Maven has no Android plugin): Debian's aapt compiles the app's res/
# and the res/ of every AAR into one resource package, writes the R classes of the libraries, and
# writes the config through which Robolectric loads this manifest, these resources and the assets.
# The app's own R.java (src/main/java) is kept: res/values/public.xml pins its numbers.
# Usage: aapt-resources.sh <project dir> <target dir> <framework-res.apk>
set -euo pipefail
base=$1; target=$2; framework=$3
work=$target/aapt; gen=$target/generated-sources/aapt
rm -rf "$work" "$gen"; mkdir -p "$work/res" "$gen" "$target/classes/com/android/tools"

# The test manifest is the app's, plus the empty activity that Compose's test rule starts.
manifest=$work/AndroidManifest.xml
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$base/src/main/AndroidManifest.xml" > "$manifest"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/res/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ]; then
    # aapt 1 knows neither <id name=".."/> in values nor android:lStar (API 31).
    find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/android:lStar/d'
    find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -e 's# android:lStar="[^"]*"##g'
    res_args+=(-S "$dir/res")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${res_args[@]}" "${assets[@]}" -I "$framework" \
  -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"

# The app's R.java is the first commit's own; drop the copy aapt wrote for the manifest package.
app_pkg=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
app_r=$gen/${app_pkg//.//}/R.java
for entry in $(grep -o 'int [a-z_A-Z0-9]* = [0-9]*' "$base/src/main/java/run/lucy/app/R.java" | awk '{print $2 "=" $4}'); do
  hex=$(printf '0x%08x' "${entry#*=}")
  grep -q "int ${entry%=*}=$hex;" "$app_r" || { echo "aapt gave ${entry%=*} another number than R.java ($hex)" >&2; exit 1; }
done
rm -f "$app_r"

cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=run.lucy.app
PROPS
