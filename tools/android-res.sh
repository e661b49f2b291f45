#!/usr/bin/env bash
# Android resource glue for the Maven build (no Android Gradle plugin here).
#   main: unpack the AARs, put their classes on the class path (target/classes), patch their res for
#         aapt v1, link the app's res with them (R.java, resources.ap_), write per-library R classes
#         and Robolectric's test_config.properties.
#   test: put the test-scope AARs' classes into target/test-classes.
set -euo pipefail
mode=$1 base=$2 pkg=$3 fw=$4
t=$base/target
cd "$base"

if [ "$mode" = test ]; then
  mkdir -p "$t/test-classes"
  for aar in "$t"/test-aar-files/*.aar; do
    [ -e "$aar" ] || continue
    tmp=$(mktemp -d)
    unzip -qo "$aar" classes.jar -d "$tmp" && unzip -qo "$tmp/classes.jar" -d "$t/test-classes"
    rm -rf "$tmp"
  done
  exit 0
fi

rm -rf "$t/aars" "$t/generated-sources/r" "$t/android"
mkdir -p "$t/aars" "$t/classes" "$t/generated-sources/r" "$t/android"
for aar in "$t"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  d=$t/aars/$name
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
done

args=(package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res)
for d in "$t"/aars/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
done
[ -d src/main/assets ] && args+=(-A src/main/assets)
aapt "${args[@]}" -I "$fw" -J "$t/generated-sources/r" --output-text-symbols "$t/android" -F "$t/android/resources.ap_"

# One R class per library package, with that library's symbols and the ids of the linked app.
: > "$t/android/lib-r-skipped.txt"
for d in "$t"/aars/*/; do
  [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ] || continue
  lp=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$lp" ] && [ "$lp" != "$pkg" ] || continue
  out=$t/generated-sources/r/${lp//.//}
  [ -f "$out/R.java" ] && continue
  mkdir -p "$out"
  awk -v pkg="$lp" -v skipped="$t/android/lib-r-skipped.txt" -f tools/gen-lib-r.awk "$t/android/R.txt" "$d/R.txt" > "$out/R.java"
done

cfg=$t/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/android/resources.ap_
android_custom_package=$pkg
P
