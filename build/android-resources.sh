#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (classes of the app's own into
# target/classes, of test-only ones into target/test-classes), then runs Debian's aapt over the
# app's resources and the AARs': the R sources and target/resources.ap_, which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=()
pkgs=()
for aar in $t/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  out=$t/test-classes
  [ -e "$t/aars/main/$name.aar" ] && out=$t/classes
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  if [ "$out" = $t/classes ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
# aapt writes a Manifest class for every package when the manifest declares a permission; the
# app's own br.com.gartetor.goplay.Manifest stays the only one.
find $t/generated-sources/r -name Manifest.java -delete
