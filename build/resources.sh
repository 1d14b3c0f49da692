#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks every AAR in target/aar, puts its classes on the class
# path (target/classes), and links all resources (the AARs', Capacitor's and src/main/res) with
# Debian's aapt into one resource APK that Robolectric loads, with R for every package.
# Usage: build/resources.sh CAPACITOR_SRC_MAIN
set -euo pipefail
capacitor=$1
target=target
work=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes"

res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" || true
  done
  [ -d "$dir/res" ] || continue
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # aapt v1 knows resources up to API 29: drop the qualifiers for API 30 and up.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  res_args+=(-S "$dir/res")
done

# aapt v1 does not read some newer resource forms; rewrite them into forms it knows.
find "$work" -path '*/res/*' -name '*.xml' -print0 | xargs -0 perl -0pi -e '
  s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
  s{<dimen name="([^"]*)">([0-9.]+%)</dimen>}{<item type="dimen" format="fraction" name="$1">$2</item>}g;
  s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g;
  s{<attr format="[^"]*" (name="android:[^"]*")}{<attr $1}g;
  s{(<attr name="android:[^"]*") format="[^"]*"}{$1}g;
  s{="\@id/}{="\@+id/}g if $ARGV =~ m{/layout[^/]*/};
'
# Macros: each @macro/x is replaced by its value, then the <macro> elements are removed.
macros=$(find "$work" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 perl -0ne '
  while (m{<macro name="([^"]*)">([^<]*)</macro>}g) { print "$1\t$2\n" }')
if [ -n "$macros" ]; then
  export MACROS=$macros
  find "$work" -path '*/res/*' -name '*.xml' -print0 | xargs -0 perl -0pi -e '
    BEGIN { %m = map { split /\t/, $_, 2 } split /\n/, $ENV{MACROS} }
    s{\@macro/([A-Za-z0-9_.]+)}{$m{$1}}g;
    s{\s*<macro name="[^"]*">[^<]*</macro>}{}g;
  '
fi

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A "$capacitor/assets" -J "$gen" --extra-packages "$packages" \
  -F "$target/resources.ap_"

# Robolectric finds the linked resources through this file on the test class path.
config=$target/classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$config")"
top=$(pwd)
cat > "$config" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$capacitor/assets
android_resource_apk=$top/$target/resources.ap_
android_custom_package=org.selnetia.plugins.nativeliveplayer
EOF
