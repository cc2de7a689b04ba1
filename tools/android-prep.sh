#!/usr/bin/env bash
# Android bits for a Maven-only build (run by maven-antrun-plugin at generate-sources):
#  1. extracts classes.jar (+ libs/*.jar) of every resolved AAR: compile-scope AARs into
#     target/aar-classes, test-only AARs (androidx.test:monitor, ...) into target/aar-test-classes;
#     AARs still built against android.support are rewritten to androidx with jarjar ("jetify")
#  2. runs Debian's aapt (Android 10) over app res + compile-scope AAR res -> R.java for the app
#     and for every library package (ids from ONE merged table) + a binary target/resources.ap_
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
# Usage: android-prep.sh <basedir> <builddir> <main-aars-file> <all-aars-file>
#        (files hold ':'-separated AAR paths, from dependency:build-classpath -Dmdep.includeTypes=aar)
# Env:   TOOLS_CP = class path holding org.pantsbuild:jarjar (antrun's maven.plugin.classpath)
set -euo pipefail
BASE=$1; OUT=$2; MAIN_LIST=$3; ALL_LIST=$4
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

AAR_DIR=$OUT/aar; GEN=$OUT/generated-sources/r; TCR=$OUT/generated-test-resources
rm -rf "$AAR_DIR" "$OUT/aar-classes" "$OUT/aar-test-classes" "$GEN" "$TCR"
mkdir -p "$AAR_DIR" "$OUT/aar-classes" "$OUT/aar-test-classes" "$GEN" "$TCR/com/android/tools"

IFS=: read -ra main_aars < "$MAIN_LIST" || true
IFS=: read -ra all_aars < "$ALL_LIST" || true

# merge one jar into a class directory
add_jar() { # <jar> <dest> <aar-name>
  local j=$1 dest=$2 name=$3 s
  # "jetify": jars that reference android/support/ but define no android/support/ class themselves
  # (androidx.core keeps a few AIDL classes there) get their references rewritten to androidx.
  # (grep -c, not grep -q: -q closes the pipe early and pipefail turns that into "no match")
  if [ "$(unzip -p "$j" '*.class' 2>/dev/null | grep -ac 'android/support/' || true)" != 0 ] \
     && [ "$(unzip -Z1 "$j" | grep -c '^android/support/' || true)" = 0 ]; then
    java -cp "${TOOLS_CP:?TOOLS_CP (class path with org.pantsbuild:jarjar) not set}" org.pantsbuild.jarjar.Main \
      process "$BASE/tools/jetifier.rules" "$j" "$j.jetified"
    mv "$j.jetified" "$j"
    echo "jetified $name"
    if [ "$(unzip -p "$j" '*.class' | grep -ac 'android/support/' || true)" != 0 ]; then
      echo "WARN: $name still references android/support after jetifying:" >&2
      unzip -p "$j" '*.class' | grep -aoE 'android/support/[A-Za-z0-9_/$]+' | sort -u >&2
    fi
  fi
  # unzip exits 11 when nothing matches: tolerate that only
  unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/services/*' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' >/dev/null 2>&1 || [ $? -eq 11 ]
  # concatenate service registrations instead of letting one jar overwrite another's
  for s in $(unzip -Z1 "$j" 'META-INF/services/*' 2>/dev/null | grep -v '/$' || true); do
    mkdir -p "$dest/META-INF/services"; unzip -p "$j" "$s" >> "$dest/$s"; echo >> "$dest/$s"
  done
}

res_args=(); pkgs=()
for aar in "${all_aars[@]}"; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  main=0; for m in "${main_aars[@]}"; do [ "$m" = "$aar" ] && main=1 && break; done
  dest=$OUT/aar-test-classes; [ $main = 1 ] && dest=$OUT/aar-classes
  d=$AAR_DIR/$name
  mkdir -p "$d"
  unzip -qo "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' 'libs/*.jar' 'R.txt' -d "$d" >/dev/null 2>&1 || [ $? -eq 11 ]
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && add_jar "$j" "$dest" "$name"; done
  [ $main = 1 ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # AAR res are written for aapt2; make the aapt2-only forms readable by aapt 1:
    #  <id name="x"/>                        -> <item type="id" name="x"/>
    #  <attr format=".." name="android:x"/>  -> <attr name="android:x"/> (a format re-defines a framework attr)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' {} +
    res_args+=(-S "$d/res")
  fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # an R class only for libraries whose own code reads it (bytecode mentions <pkg>/R$...)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [ -f "$d/classes.jar" ] \
       && [ "$(unzip -p "$d/classes.jar" '*.class' 2>/dev/null | grep -ac "${pkg//.//}/R\\\$" || true)" != 0 ]; then
      pkgs+=("$pkg")
    fi
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

assets_args=()
[ -d "$BASE/src/main/assets" ] && assets_args=(-A "$BASE/src/main/assets")

# -S order = priority: app first, then libraries in Maven's resolution order
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" "${assets_args[@]}" \
  -I "$FW" \
  --extra-packages "$extra" \
  -J "$GEN" -F "$OUT/resources.ap_"
{ set +x; } 2>/dev/null

cat > "$TCR/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_merged_assets=$BASE/src/main/assets
android_custom_package=$APP_PKG
PROPS
echo "android-prep: ${#main_aars[@]} main AARs, ${#all_aars[@]} in all; R packages: $APP_PKG:$extra"
