#!/usr/bin/env bash
# Unpacks the resolved AARs (listed in target/aars.txt), puts their classes on the class path
# (target/classes, or target/test-classes for test-only ones) and runs Debian's aapt over the app's
# resources and theirs: R classes in target/generated-sources/r, the resource apk target/resources.ap_.
set -euo pipefail
target=$1 framework=$2
root=$(dirname "$target")
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=() packages=()
while IFS= read -r aar; do
  case "$aar" in *.aar) ;; *) continue ;; esac
  dir="$target/aar/$(echo "$aar" | sed 's|.*/repository/||; s|/[^/]*$||; s|/|_|g')"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case "$aar" in */androidx/test/*) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
    done
  fi
  case "$aar" in */androidx/test/*) continue ;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done < "$target/aars.txt"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.dordator.fillet
PROPS
