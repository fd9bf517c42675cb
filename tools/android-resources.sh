#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes onto the class path, resources for
# aapt), then makes the R classes of every R package that the code imports, and the resource
# package that Robolectric loads, with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=${MANIFEST:-src/main/AndroidManifest.xml}
# Output names: a second run (the legacy program's manifest) sets these to its own.
RES_APK=${RES_APK:-$T/resources.ap_}
R_OUT=${R_OUT:-$T/generated-sources/r}
mkdir -p $T/aar $T/classes $R_OUT
unpack() { # aar-dir class-dir
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar); d=$T/aar/$n
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$a" -d "$d"
      # aapt1 does not know <id name="x"/> in values files
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
      # nor a format given again to a framework attribute, nor an id a layout uses before it is declared
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} + 2>/dev/null || true
      find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} + 2>/dev/null || true
      # nor android:lStar (API 31), which androidx.core 1.7 names in its colour state list item
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E '/<attr name="android:lStar"\/>/d' {} + 2>/dev/null || true
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -e "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*'; fi
        # Kotlin finds a library's top-level functions (the -ktx extensions) through its module file
        if [ -e "$j" ]; then unzip -qo "$j" 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || true; fi
      done
    fi
  done
}
unpack $T/aars $T/classes
res=(-S src/main/res)
extra=$(grep -v '^#' tools/r-packages.txt | tr '\n' ':' | sed 's/:$//')
for d in $T/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  extra="$extra:$p"
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" "${res[@]}" "${assets[@]}" -I $FRAMEWORK \
  -J "$R_OUT" -F "$RES_APK" --extra-packages "$extra"
