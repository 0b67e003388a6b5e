#!/usr/bin/env bash
# Compiles the app's resources together with those of its Android libraries (AARs) with
# Debian's aapt (v1), into one resource table (target/resources.ap_), and writes:
#  - Java R classes for every library package (target/generated-sources/aapt-r), whose ids are
#    the ones the table really holds (aapt --extra-packages);
#  - com/android/tools/test_config.properties for Robolectric (target/generated-test-resources).
# The app's own R.java is hand-written (fixed ids, pinned by res/values/public.xml); this script
# fails if any id in it differs from the table, and drops aapt's generated copy of it.
#
# usage: aapt.sh MODULE_DIR BUILD_DIR APP_PACKAGE
# needs: aapt and android-framework-res (apt-get install -y aapt android-framework-res), bash, sed, awk
set -euo pipefail
MODULE=$1; BUILD=$2; APP_PKG=$3
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$MODULE/src/main/AndroidManifest.xml
APP_RES=$MODULE/src/main/res
HAND_R=$MODULE/src/main/java/${APP_PKG//.//}/R.java
AARS=$BUILD/aar                      # one directory per AAR, with res/, AndroidManifest.xml, R.txt
STAGE=$BUILD/aapt/res                # library res, patched for aapt v1
GEN=$BUILD/aapt/gen                  # aapt's R.java output (all packages)
RSRC=$BUILD/generated-sources/aapt-r # library R classes for javac
APK=$BUILD/resources.ap_
PROPS=$BUILD/generated-test-resources/com/android/tools/test_config.properties

command -v "$AAPT" >/dev/null || { echo "aapt.sh: '$AAPT' not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "aapt.sh: $FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$STAGE" "$GEN" "$RSRC"; mkdir -p "$STAGE" "$GEN" "$RSRC" "$(dirname "$PROPS")"

# 1. Stage each library's res (sorted, so the order is stable) and collect its package name.
SARGS=(); PKGS=()
for dir in $(ls -d "$AARS"/*/ 2>/dev/null | sort); do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$STAGE/$name"
    SARGS+=(-S "$STAGE/$name")
  fi
done
# aapt v1 does not know aapt2's <id name="x"/> shorthand.
find "$STAGE" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

# 2. Run aapt. Framework attributes newer than API 29 (Debian's framework-res.apk), e.g.
#    android:lStar, are renamed to a local attr compat_android_X in the libraries'
#    declare-styleables, and retried; step 3 adds R.styleable aliases with the original names.
EXTRA=$(IFS=:; echo "${PKGS[*]}")
for attempt in $(seq 1 20); do
  set +e
  out=$("$AAPT" package -f --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK" \
        -S "$APP_RES" "${SARGS[@]}" --extra-packages "$EXTRA" -m -J "$GEN" -F "$APK" 2>&1)
  rc=$?
  set -e
  [ $rc -eq 0 ] && break
  missing=$(printf '%s\n' "$out" | sed -n 's/.*unable to find attribute android:\([A-Za-z0-9_]*\).*/\1/p' | head -1)
  if [ -z "$missing" ]; then printf '%s\n' "$out" >&2; echo "aapt.sh: aapt failed" >&2; exit 1; fi
  echo "aapt.sh: framework attr android:$missing is unknown to API 29 aapt; using local attr compat_android_$missing"
  grep -rl "<attr name=\"android:$missing\"" "$STAGE" | xargs sed -i -E \
    "s#<attr name=\"android:$missing\"[[:space:]]*/>#<attr name=\"compat_android_$missing\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g"
done
[ $rc -eq 0 ] || { printf '%s\n' "$out" >&2; exit 1; }
printf '%s\n' "$out" | grep -v '^$' | grep -vi 'warning' || true

# 3. The app's R.java is hand-written: check its ids against the table, then drop aapt's copy.
APP_GEN=$GEN/${APP_PKG//.//}/R.java
ids() { # "type.name=0x..." lines of an R.java (aapt's or hand-written)
  awk '/static final class [a-z]+/ { match($0, /class [a-z]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
       /static (final )?int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+;/ {
         s = $0; sub(/.*static (final )?int /, "", s); gsub(/[ ;]/, "", s); print t "." tolower(s) }' "$1"
}
ids "$APP_GEN" > "$BUILD/aapt/table-ids.txt"
bad=0
while IFS= read -r line; do
  if ! grep -qxF "$line" "$BUILD/aapt/table-ids.txt"; then
    echo "aapt.sh: $HAND_R has $line, the resource table has: $(grep "^${line%%=*}=" "$BUILD/aapt/table-ids.txt" || echo none)" >&2; bad=1
  fi
done < <(ids "$HAND_R")
[ $bad -eq 0 ] || { echo "aapt.sh: pin these ids in res/values/public.xml" >&2; exit 1; }
rm -f "$APP_GEN"

# 4. Library R classes: aliases for renamed framework attrs, then copy for javac.
find "$GEN" -name R.java -exec sed -i -E \
  's#^([[:space:]]*public static final int )([A-Za-z0-9_]+)_compat_android_([A-Za-z0-9_]+)[[:space:]]*=[[:space:]]*([0-9]+);#&\n\1\2_android_\3 = \4;#' {} +
cp -r "$GEN"/. "$RSRC"/

# 5. Robolectric's build-system properties (binary resources from the .ap_).
cat > "$PROPS" <<PROPS
android_merged_manifest=$(cd "$(dirname "$MANIFEST")" && pwd)/AndroidManifest.xml
android_resource_apk=$(cd "$(dirname "$APK")" && pwd)/$(basename "$APK")
android_custom_package=$APP_PKG
PROPS
echo "aapt.sh: $(find "$RSRC" -name R.java | wc -l) library R classes, table $APK"
