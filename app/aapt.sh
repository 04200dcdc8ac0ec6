#!/usr/bin/env bash
# Compile Android resources with Debian's aapt (v1): the app's res/ plus every unpacked AAR's res/.
# Produces: generated R.java (app package, and via --extra-packages one R per AAR package),
#           the resource APK (.ap_) and Robolectric's com/android/tools/test_config.properties.
# usage: aapt.sh MANIFEST RES_DIR AARS_DIR GEN_DIR OUT_AP_ TEST_CLASSES_DIR FRAMEWORK_RES_APK [ASSETS_DIR]
set -euo pipefail
manifest=$(realpath "$1"); res=$(realpath "$2"); aars=$3; gen=$4; apk=$5; cfgdir=$6; fw=$7; assets=${8:-}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "framework-res.apk missing: apt-get install -y android-framework-res" >&2; exit 1; }
stage=$(dirname "$apk")/aapt-res
rm -rf "$gen" "$stage"; mkdir -p "$gen" "$stage" "$(dirname "$apk")" "$cfgdir/com/android/tools"
args=(-S "$res")          # first -S wins: app res overrides library res
pkgs=()
if [ -d "$aars" ]; then
  for d in "$aars"/*/; do
    d=${d%/}
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # AAR res/ is written for aapt2; stage a copy rewritten for aapt1:
      #  - <id name="x"/> (aapt2 shorthand)            -> <item type="id" name="x"/>
      #  - <attr name="android:x" format=".."/> in a declare-styleable: drop the format
      #    (aapt1: 'Attribute "android:x" has already been defined')
      #  - forward references @id/x in layouts etc.   -> @+id/x (aapt1 needs the id declared first)
      s="$stage/$(basename "$d")"; mkdir -p "$s"; cp -r "$d/res/." "$s/"
      find "$s" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
      find "$s" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      args+=(-S "$s")
    fi
    # a library needs its own R class when its R.txt lists symbols
    if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
      p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
fi
pkgs+=("se.norsazo.player")  # the player library's R (se.norsazo.player.R) from the app's res
extra=$(printf '%s\n' "${pkgs[@]:-}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${args[@]}" -I "$fw" \
  -J "$gen" -F "$apk" ${extra:+--extra-packages "$extra"} \
  $([ -d "$assets" ] && echo -A "$assets")
cat > "$cfgdir/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$(realpath "$apk")
android_custom_package=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
PROPS
