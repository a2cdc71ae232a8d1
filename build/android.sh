#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied into target/aar/<scope>/ on the class path and makes
# R with Debian's aapt from the app's and the libraries' resources. Maven runs it in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/generated-sources/r
mkdir -p target/classes target/test-classes "$out"
for aar in target/aar/*/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  case $aar in */test/*) classes=target/test-classes ;; *) classes=target/classes ;; esac
  skip=()
  # Chip stands in stubs/ (the served Chip has no field C): only the stand-in goes on the class path.
  case $aar in *material.material-*) skip=(-x 'com/google/android/material/chip/Chip.class' 'com/google/android/material/chip/Chip$*.class') ;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes" "${skip[@]}"; fi
done
res=() packages=()
for dir in $(ls -d target/aar/{compile,runtime}/*/ 2>/dev/null | sort); do
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  # aapt v1 rejects AAPT2-era syntax in these copies.
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/(<attr name="android:[^"]*")\s+format="[^"]*"/\1/g' \
    -e 's/<attr format="[^"]*"\s+(name="android:)/<attr \1/g' {} +
  find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/="@id\//="@+id\//g' {} +
done
packages+=(cyou.joiplay.joiplay cyou.joiplay.joipad)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --non-constant-id -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -m -J "$out" \
  --extra-packages "$extra" -F target/resources.ap_
