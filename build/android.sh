#!/usr/bin/env bash
# Makes the AARs usable under Maven and links the app's resources with Debian's aapt2:
# - each AAR's classes.jar and libs/*.jar are unpacked into target/classes (test AARs into
#   target/test-classes), so they stand on the compile and test class paths;
# - the libraries' res/ and the app's src/main/res are linked into one resource apk, with the ids
#   of the hand-written R.java pinned by build/stable-ids.txt, and the libraries' R classes are
#   written to target/generated-sources/r;
# - Robolectric finds the manifest and the resource apk through test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
work="$target/android"
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/flat" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

packages=()
overlays=()
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$work/aar/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  case "$aar" in */aar-test/*) classes="$target/test-classes" ;; *) classes="$target/classes" ;; esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
    overlays+=(-R "$work/flat/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# android-all 15's table is unreadable for this aapt2; the API 34 table alone serves as -I.
mkdir -p "$work/framework"
unzip -q -o "$target/aar-test/android-all-res.jar" resources.arsc -d "$work/framework"
jar cfM "$work/framework/framework.zip" -C "$work/framework" resources.arsc

aapt2 compile --dir "$base/src/main/res" -o "$work/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]:1}")
aapt2 link -o "$target/resources.ap_" \
  -I "$work/framework/framework.zip" \
  --manifest "$base/src/main/AndroidManifest.xml" \
  --min-sdk-version 24 --target-sdk-version 34 \
  "${overlays[@]}" -R "$work/flat/app.zip" --auto-add-overlay \
  --stable-ids "$base/build/stable-ids.txt" \
  -A "$base/src/main/assets" \
  --java "$target/generated-sources/r" --custom-package "${packages[0]}" --extra-packages "$extra" \
  --no-version-vectors

# Every id that R.java names must stand in the table under its number.
aapt2 dump resources "$target/resources.ap_" > "$work/table.txt"
while read -r line; do
  id=${line##*= }
  grep -q "resource $id " "$work/table.txt" || { echo "R.java id missing from the table: $line" >&2; exit 1; }
done < "$base/build/stable-ids.txt"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.solsalia.sil
PROPS

# The stand-in server's TLS key (stubs/) and a trust store holding its certificate for the tests.
if [ ! -f "$target/stub-trust.p12" ]; then
  keytool -genkeypair -alias stub -keyalg EC -groupname secp256r1 -dname CN=service.example \
    -ext SAN=dns:service.example,dns:media-host.example -validity 3650 \
    -keystore "$target/stub-tls.p12" -storetype PKCS12 -storepass sil-stub -keypass sil-stub 2>/dev/null
  keytool -exportcert -alias stub -keystore "$target/stub-tls.p12" -storepass sil-stub -file "$work/stub.cer" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$work/stub.cer" \
    -keystore "$target/stub-trust.p12" -storetype PKCS12 -storepass sil-stub 2>/dev/null
fi
