#!/usr/bin/env bash
# Does what the Android Gradle Plugin would do before kotlinc runs: puts the classes of the AARs that Maven copied
# to target/aars/ on the class paths (main ones into target/classes, test-only ones into target/test-classes) and
# links the app's resources with each AAR's as overlay into target/resources.ap_ (read by Robolectric), with R
# classes for the AARs' packages. The app's own R stays src/main/java/.../R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/aapt
rm -rf target/aar "$gen" && mkdir -p target/aar "$gen" target/classes target/test-classes
res=() packages=()
for scope in main test; do
  out=target/classes && [ "$scope" = test ] && out=target/test-classes
  for aar in target/aars/"$scope"/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 reads no <id name="x"/> and the framework-res here has no android:lStar
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J "$gen" -F target/resources.ap_
rm -rf "$gen/com/obnevio"
