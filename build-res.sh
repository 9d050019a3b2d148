#!/usr/bin/env bash
# Unpack AARs, put their classes.jar + libs/*.jar into target/classes, run aapt (v1)
# over app res + every AAR's res, write the libraries' R.java and a resource APK,
# plus Robolectric's com/android/tools/test_config.properties.
# args: <target dir> <app package> <framework-res.apk>
set -euo pipefail
T="$1"; APP_PKG="$2"; FRAMEWORK="$3"
B="$(cd "$T/.." && pwd)"
AARS="$T/aars"; GEN="$T/generated-sources/aapt"
TRES="$T/generated-test-resources/aapt/com/android/tools"
mkdir -p "$AARS" "$T/classes" "$T/test-classes" "$TRES"

unpack() { # <aar> <dir> <classes dir>
  if [ ! -f "$2/.done" ]; then
    rm -rf "$2"; mkdir -p "$2"; (cd "$2" && jar xf "$1")
    for j in "$2/classes.jar" "$2"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$3" && jar xf "$j" && rm -f META-INF/MANIFEST.MF); fi
    done
    # aapt1 can't read two things AGP/aapt2 writes into AAR values: <id name=".."/>
    # and a format= on a re-used android: attr inside <declare-styleable>
    if [ -d "$2/res" ]; then
      find "$2/res" -path '*/values*' -name '*.xml' -exec sed -E -i \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
      # aapt1 rejects @id/x used before its @+id/x in a layout: pre-declare every id from R.txt
      if [ -f "$2/R.txt" ]; then
        mkdir -p "$2/res/values"
        { echo '<resources>'
          awk '$1=="int" && $2=="id" {print "  <item type=\"id\" name=\"" $3 "\"/>"}' "$2/R.txt"
          echo '</resources>'; } > "$2/res/values/aapt1-ids.xml"
      fi
    fi
    touch "$2/.done"
  fi
}

MAIN_LIST="$(cat "$T/aar-list.txt")"
IFS=':' read -r -a AAR_FILES <<< "$MAIN_LIST" || true
RES_ARGS=(-S "$B/src/main/res"); PKGS=()
for aar in "${AAR_FILES[@]}"; do
  if [ -z "$aar" ]; then continue; fi
  d="$AARS/$(basename "$aar" .aar)"
  unpack "$aar" "$d" "$T/classes"
  if [ -d "$d/res" ]; then RES_ARGS+=(-S "$d/res"); fi
  p=$(tr '\n\r\t' '   ' < "$d/AndroidManifest.xml" | sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p')
  if [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then PKGS+=("$p"); fi
done
# AARs only on the test classpath (androidx.test:monitor etc. from Robolectric): classes only
IFS=':' read -r -a TEST_AARS <<< "$(cat "$T/aar-list-test.txt")" || true
for aar in "${TEST_AARS[@]}"; do
  case ":$MAIN_LIST:" in *":$aar:"*) continue;; esac
  unpack "$aar" "$AARS/test-$(basename "$aar" .aar)" "$T/test-classes"
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf "$GEN"; mkdir -p "$GEN"
APK="$T/resources.ap_"
set -x
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$B/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  -J "$GEN" --extra-packages "$EXTRA" -F "$APK"
{ set +x; } 2>/dev/null
# aapt writes a full copy of R (~2 MB) for every --extra-packages entry. Keep one full copy with
# non-final inner classes; make the others empty subclasses (getstatic resolves via the superclass).
BASE="${PKGS[0]}"; BASE_R="$GEN/$(echo "$BASE" | tr . /)/R.java"
sed -i -E 's/public static final class ([a-z_]+) \{/public static class \1 {/' "$BASE_R"
INNER=$(grep -oE 'public static class [a-z_]+ \{' "$BASE_R" | awk '{print $4}')
for p in "${PKGS[@]:1}"; do
  f="$GEN/$(echo "$p" | tr . /)/R.java"
  if [ ! -f "$f" ] || [ "$p" = "$BASE" ]; then continue; fi
  { echo "package $p;"; echo "public final class R {"
    for c in $INNER; do echo "    public static final class $c extends $BASE.R.$c { }"; done
    echo "}"; } > "$f"
done
# the app keeps its committed R.java: move aapt's copy aside (for comparison only)
mv "$GEN/$(echo "$APP_PKG" | tr . /)/R.java" "$T/aapt-app-R.java"
cat > "$TRES/test_config.properties" <<PROPS
android_resource_apk=$APK
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS
