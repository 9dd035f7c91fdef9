#!/bin/sh
# Maven puts no AAR on a class path: unpack the AARs' jars into the class folders (test-only AARs
# into test-classes), then run aapt once over the app's and the AARs' resources for R.java and the
# resource package that Robolectric loads. Usage: aars.sh TARGET_DIR
set -e
t=$1 w=$1/aar r=$1/generated-sources/r
rm -rf "$w" "$r" && mkdir -p "$w" "$r" "$t/classes" "$t/test-classes"
res= pkgs=
for a in $(tr ':' ' ' < "$t/aar-libs/main.txt"); do
  d=$w/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id\( *name="[^"]*"\) */>#<item type="id"\1/>#g' {} +
    res="$res -S $d/res"
  fi
done
for a in $(tr ':' ' ' < "$t/aar-libs/test.txt"); do
  unzip -qo "$a" classes.jar -d "$w/test" && unzip -qo "$w/test/classes.jar" -d "$t/test-classes"
done
# R.java only for the library packages whose classes read their own R
used=$(grep -rhoa '[A-Za-z0-9_/]*/R\$' "$t/classes" | sed 's#/R\$##; s#/#.#g' | sort -u)
extra=$(for p in $pkgs; do echo "$used" | grep -qxF "$p" && echo "$p"; done | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res -A src/main/assets \
  -J "$r" -F "$t/app.ap_" ${extra:+--extra-packages "$extra"}
