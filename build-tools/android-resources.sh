#!/usr/bin/env bash
# Does for this Maven build what Android's Gradle plugin does: puts the classes of every AAR on the
# class path, links the app's resources with those of the AARs through Debian's aapt, writes R for
# the app, for com.cyvotec.naonpasslib and for each AAR package, and tells Robolectric where the
# manifest, the assets and the linked resources are.
#   $1 = project base dir, $2 = build dir (target)
set -euo pipefail
base="$1"
out="$2"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/aar" "$out/aar-res" "$out/r-src" "$out/r-txt"
mkdir -p "$out/aar" "$out/aar-res" "$out/r-src" "$out/r-txt" "$out/classes" "$out/test-classes"

# 1. Unzip each AAR (runtime ones into classes, test-only ones into test-classes).
unpack() { # $1 = dir of AARs, $2 = classes dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    true
  done
}
unpack "$out/aars" "$out/classes"
unpack "$out/test-aars" "$out/test-classes"

# 2. Copies of the AARs' res/ that Debian's aapt (v1) reads.
res_args=()
for dir in "$out"/aar/*/; do
  name=$(basename "$dir")
  [ -d "$dir/res" ] || continue
  [ -n "$(ls -A "$dir/res")" ] || continue
  copy="$out/aar-res/$name"
  cp -r "$dir/res" "$copy"
  find "$copy" -name '*.xml' -print0 | xargs -0 sed -i -E \
    -e 's#<id name="([^"]*)"[ ]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  res_args+=(-S "$copy")
done

# 3. Every id that a layout or menu names, declared once, since aapt v1 wants ids declared first.
mkdir -p "$out/ids/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "$base/src/main/res" "$out/aar-res" 2>/dev/null \
    | sed -E 's#@\+?id/##' | sort -u | sed -E 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$out/ids/values/ids.xml"

# 4. Link everything: the app's own res first (it wins), then the ids, then the AARs.
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" -S "$out/ids" "${res_args[@]}" \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
  --extra-packages com.cyvotec.naonpasslib \
  -J "$out/r-src" --output-text-symbols "$out/r-txt" \
  -F "$out/app-res.apk"

# 5. An R for each AAR package, holding the symbols its R.txt names with the app's values.
for dir in "$out"/aar/*/; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -nE 's/.*<manifest[^>]*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -z "$pkg" ] && pkg=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -nE 's/.*package="([^"]+)".*/\1/p')
  [ -n "$pkg" ] || continue
  file="$out/r-src/${pkg//.//}/R.java"
  [ -f "$file" ] && continue
  mkdir -p "$(dirname "$file")"
  awk -v pkg="$pkg" '
    FNR == NR { key = $2 " " $3; app[key] = $0; next }
    { key = $2 " " $3; if (key in app && !(key in seen)) { seen[key] = 1; line[$2] = line[$2] "\n" app[key] } }
    END {
      print "/* Written by build-tools/android-resources.sh from the linked resources. */"
      print "package " pkg ";\n\npublic final class R {"
      for (t in line) {
        print "  public static final class " t " {"
        n = split(line[t], rows, "\n")
        for (i = 1; i <= n; i++) {
          if (rows[i] == "") continue
          split(rows[i], f, " ")
          value = rows[i]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value)
          print "    public static final " f[1] " " f[3] " = " value ";"
        }
        print "  }"
      }
      print "}"
    }' "$out/r-txt/R.txt" "$dir/R.txt" > "$file"
done

# 6. Where Robolectric finds the app.
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/app-res.apk
android_custom_package=com.cyvotec.gwoneui
EOF
