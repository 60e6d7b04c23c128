#!/usr/bin/env bash
# Run by the build (pom.xml) in target/aars, where maven-dependency-plugin copied each AAR into a
# folder of its own. Unpacks each AAR, puts its classes in the class output folder, where both
# compilers and the tests see them, and links the app's resources with those of the AARs through
# Debian's aapt. The app keeps its own R.java: aapt's copy of it is removed.
# Usage: link-resources.sh CLASSES_DIR R_SOURCES_DIR RESOURCE_APK
set -e
classes=$1 generated=$2 apk=$3
base=$(cd "$(dirname "$0")/.." && pwd)
res=() packages=()
for aar in */*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
  [ -d "$dir/res" ] || continue
  # aapt 1 rejects <id name="…"/>, as in lifecycle's and savedstate's values.
  find "$dir/res" -name values.xml -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p "$generated"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$generated" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$apk"
rm "$generated/com/valteza/voiceagent/R.java"
