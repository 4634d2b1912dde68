#!/usr/bin/env bash
# Android step of the Maven build (exec-maven-plugin, phase generate-sources).
# R.java values may be hex or decimal; both become 0x%08x in the stable-ids file.
#   usage: android-res.sh <project.basedir> <project.build.directory>
# In : target/aars.txt (maven-dependency-plugin list: "group:artifact:aar:version:scope:/path/x.aar"),
#      src/main/AndroidManifest.xml, src/main/res, src/main/assets, the hand-written app R.java
# Out: target/classes       <- classes.jar + libs/*.jar of every compile/runtime AAR
#      target/test-classes  <- same for test-scope AARs, + com/android/tools/test_config.properties
#      target/android/resources.ap_, target/android/AndroidManifest.xml
#      target/generated-sources/android-r/  R.java of every AAR package (none for the app package)
# Needs: aapt2 (Debian: aapt), framework-res.apk (Debian: android-framework-res), unzip.
set -euo pipefail

BASE=${1:?basedir}
OUT=${2:?build directory}
AAPT2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MIN_SDK=${MIN_SDK:-21}
TARGET_SDK=${TARGET_SDK:-35}
W=$OUT/android
GEN=$OUT/generated-sources/android-r

for f in "$AAPT2" "$FRAMEWORK_RES"; do
  [ -e "$f" ] || { echo "android-res: $f missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
done

# Everything below is rebuilt on every run: no stale AAR classes after a version change.
rm -rf "$W" "$GEN" "$OUT/classes" "$OUT/test-classes"
mkdir -p "$W/aar" "$W/flat" "$W/assets" "$GEN" "$OUT/classes" "$OUT/test-classes/com/android/tools"

# 0. Manifest. Robolectric reads targetSdkVersion from this text file (without <uses-sdk> it
#    reported targetSdk=24), so inject one if the source manifest has none.
#    As a Gradle build with a namespace merges it: the package becomes the application id
#    (BuildConfig.APPLICATION_ID), the run-time package name, and class names that start with "."
#    are completed with the source manifest's package, where R and the classes stay.
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
APP_ID=$(sed -n 's/.*APPLICATION_ID = "\([^"]*\)".*/\1/p' "$BASE/src/main/java/${APP_PKG//.//}/BuildConfig.java")
MANIFEST=$W/AndroidManifest.xml
awk -v u="<uses-sdk android:minSdkVersion=\"$MIN_SDK\" android:targetSdkVersion=\"$TARGET_SDK\"/>" \
    -v pkg="$APP_PKG" -v id="$APP_ID" '
  /<uses-sdk/ { has = 1 }
  !has && !done && /<application/ { sub(/<application/, u "\n  <application"); done = 1 }
  { sub("package=\"" pkg "\"", "package=\"" id "\""); gsub(/android:name="\./, "android:name=\"" pkg "."); print }' \
  "$BASE/src/main/AndroidManifest.xml" > "$MANIFEST"

# 1. Explode every AAR, put its classes on the class path, compile its resources.
lib_pkgs=()
overlays=()
shopt -s nullglob
aars=()
while read -r line; do
  line=${line%% -- *}                                  # drop a " -- module ..." note, if any
  IFS=: read -r g a type v scope path <<< "$line"
  [ "$type" = aar ] || continue
  [ -f "$path" ] || { echo "android-res: $path missing" >&2; exit 1; }
  aars+=("$scope $g.$a-$v $path")
done < "$OUT/aars.txt"
for entry in "${aars[@]}"; do
  read -r scope name aar <<< "$entry"
  dir=$W/aar/$name
  unzip -q -o "$aar" -d "$dir"
  dest=$OUT/classes
  [ "$scope" = test ] && dest=$OUT/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$dest"
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  [ -d "$dir/assets" ] && cp -R "$dir/assets/." "$W/assets/"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    "$AAPT2" compile --dir "$dir/res" -o "$W/flat/$name.flata"
    overlays+=(-R "$W/flat/$name.flata")
  fi
  # an R class only for AARs that have symbols (their classes reference <package>.R)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -s "$dir/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then lib_pkgs+=("$pkg"); fi
done
if [ ${#lib_pkgs[@]} -gt 0 ]; then mapfile -t lib_pkgs < <(printf '%s\n' "${lib_pkgs[@]}" | sort -u); fi
[ -d "$BASE/src/main/assets" ] && cp -R "$BASE/src/main/assets/." "$W/assets/"

# 2. The app's own resources (last overlay: they win over library resources).
"$AAPT2" compile --dir "$BASE/src/main/res" -o "$W/flat/app.flata"

# 3. Stable ids from the hand-written R.java, as "pkg:type/name = 0x7fTTEEEE".
#    Field names have '_' where resource names have '.', so dotted names found in res/ are mapped back.
R_JAVA=$BASE/src/main/java/${APP_PKG//.//}/R.java
{ grep -rhoE 'name="[A-Za-z0-9_.]+"' "$BASE/src/main/res" || true; } | sed 's/name="\(.*\)"/\1/' | { grep '\.' || true; } | sort -u > "$W/dotted-names.txt"
awk -v pkg="$APP_ID" -v dotted="$W/dotted-names.txt" -v expect="$W/expected-symbols.txt" '
  BEGIN { while ((getline n < dotted) > 0) { k = n; gsub(/\./, "_", k); real[k] = n } }
  /class [a-z]+[ {]/ { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6); next }
  type != "styleable" && /int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+)/ {
    match($0, /int [A-Za-z0-9_]+/); field = substr($0, RSTART + 4, RLENGTH - 4)
    if (match($0, /0x[0-9a-fA-F]+/)) id = tolower(substr($0, RSTART, RLENGTH))
    else { match($0, /= *[0-9]+/); id = sprintf("0x%08x", substr($0, RSTART + 1, RLENGTH - 1) + 0) }
    print pkg ":" type "/" ((field in real) ? real[field] : field) " = " id
    print "int " type " " field " " id > expect
  }' "$R_JAVA" > "$W/stable-ids.txt"

# 4. Link into one resource APK. R.java only for the library packages: the first one is passed as
#    --custom-package, the rest as --extra-packages, so aapt2 writes no R for the app package.
java_args=()
if [ ${#lib_pkgs[@]} -gt 0 ]; then
  java_args=(--java "$GEN" --custom-package "${lib_pkgs[0]}")
  if [ ${#lib_pkgs[@]} -gt 1 ]; then java_args+=(--extra-packages "$(IFS=:; echo "${lib_pkgs[*]:1}")"); fi
fi
"$AAPT2" link -o "$W/resources.ap_" \
  -I "$FRAMEWORK_RES" ${FRAMEWORK_SHIM:+-I "$FRAMEWORK_SHIM"} \
  --manifest "$MANIFEST" \
  --auto-add-overlay "${overlays[@]}" -R "$W/flat/app.flata" \
  -A "$W/assets" \
  --stable-ids "$W/stable-ids.txt" --output-text-symbols "$W/R.txt" \
  "${java_args[@]}"

# 5. Every id of R.java must be in the linked table with exactly that value (R.txt lists what was
#    really linked; --emit-ids is no check: it echoes the --stable-ids map even for absent resources).
missing=$(grep -vxFf "$W/R.txt" "$W/expected-symbols.txt" || true)
if [ -n "$missing" ]; then
  printf 'android-res: R.java ids not in the linked resource table (typo, or resource removed?):\n%s\n' "$missing" >&2
  exit 1
fi

# 6. Where Robolectric (4.18.1 reads exactly these three keys) finds manifest, resources and package.
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$W/resources.ap_
android_custom_package=$APP_ID
EOF
echo "android-res: ${#aars[@]} AARs, ${#lib_pkgs[@]} R packages, $(wc -l < "$W/stable-ids.txt") fixed ids; R for: ${lib_pkgs[*]}" > "$W/summary.txt"
