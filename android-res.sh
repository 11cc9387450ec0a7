#!/usr/bin/env bash
# android-res.sh BASEDIR BUILD_DIR APP_PACKAGE
#
# Run by exec-maven-plugin in generate-sources, right after maven-dependency-plugin:build-classpath
# has written the paths of all AARs (in Maven's class-path order) to
#   BUILD_DIR/aar-main.txt  (compile/runtime scope)   BUILD_DIR/aar-test.txt  (test-only, e.g. androidx.test:monitor)
#
#  1. unpacks every AAR to BUILD_DIR/aar/{main,test}/NNN-name/ and extracts its classes.jar and libs/*.jar
#     into BUILD_DIR/classes (main) or BUILD_DIR/test-classes (test) -- that is how AAR classes get onto
#     javac's and surefire's class path (both always include those two folders)
#  2. rewrites the few aapt2-only constructs in the AARs' res/ that Debian's aapt (v1) rejects
#  3. runs aapt once over the app's res/ + every AAR's res/ against framework-res.apk (API 29):
#     resources.ap_ (for Robolectric) + R.java for the app; then writes a tiny R for every library package
#     whose nested classes extend the app's (the JVM resolves library code's R$id.foo via the superclass)
#  4. writes com/android/tools/test_config.properties (Robolectric binary resources) into test-classes
set -euo pipefail
BASEDIR=${1:?basedir}
BUILD=${2:?build dir}
APP_PACKAGE=${3:?app package}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
FRAMEWORK_API=${ANDROID_FRAMEWORK_API:-29}   # res/*-vNN folders above this are dropped from AARs

# optional: -I apk made from an unpacked resources.arsc + AndroidManifest.xml (e.g. from android-all 14)
if [ -n "${ANDROID_FRAMEWORK_DIR:-}" ]; then
  rm -f "$FRAMEWORK"
  (cd "$ANDROID_FRAMEWORK_DIR" && jar cfM0 "$FRAMEWORK" resources.arsc AndroidManifest.xml)
fi

command -v "$AAPT" >/dev/null || { echo "$AAPT not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

unzip_to() { # archive dest
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# --- 1. unpack AARs; classes.jar (+ libs/*.jar) onto the class path ----------------------------
unpack_aars() { # list-file unpack-dir classes-dir
  rm -rf "$2"; mkdir -p "$2" "$3"
  [ -s "$1" ] || return 0
  local i=100 aar dir jar
  while read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    i=$((i + 1)); dir="$2/$i-$(basename "$aar" .aar)"
    unzip_to "$aar" "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip_to "$jar" "$3"; fi
    done
  done < <(tr ':' '\n' < "$1")
  rm -f "$3/META-INF/MANIFEST.MF"
}
unpack_aars "$BUILD/aar-main.txt" "$BUILD/aar/main" "$BUILD/classes"
unpack_aars "$BUILD/aar-test.txt" "$BUILD/aar/test" "$BUILD/test-classes"

# --- 2. make AAR res/ digestible for aapt v1 (AARs are built for aapt2) ------------------------
shopt -s nullglob
for res in "$BUILD"/aar/main/*/res; do
  # drop res/*-vNN folders newer than the framework we link against (e.g. color-v31 uses android:lStar)
  for d in "$res"/*-v[0-9]*; do
    v=${d##*-v}
    if [[ $v =~ ^[0-9]+$ ]] && [ "$v" -gt "$FRAMEWORK_API" ]; then rm -rf "$d"; fi
  done
  # <macro name="m">v</macro> (aapt2 only, material >= 1.7): inline every @macro/m, drop the definitions
  defs=$(cat "$res"/values*/*.xml 2>/dev/null | grep -o '<macro name="[^"]*">[^<]*</macro>' || true)
  if [ -n "$defs" ]; then
    printf '%s\n' "$defs" | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1([<"])|\2\\1|g#' > "$res.macros.sed"
    find "$res" -name '*.xml' -exec sed -i -E -f "$res.macros.sed" -e '/<macro name="[^"]*">[^<]*<\/macro>/d' {} +
  fi
  LSTAR=()   # android:lStar is API 31: below that, turn it into a local attr with the same R field name
  if [ "$FRAMEWORK_API" -lt 31 ]; then
    LSTAR=(-e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g')
  fi
  for f in "$res"/values*/*.xml; do
    sed -i -E ${LSTAR[@]+"${LSTAR[@]}"} \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
      "$f"
  done
  # "@id/x" -> "@+id/x" outside values/ (aapt v1 rejects forward references to ids in layouts)
  for f in "$res"/*/*.xml; do
    case "$f" in */values*) ;; *) sed -i -e 's#"@id/#"@+id/#g' "$f" ;; esac
  done
done

# --- 3. aapt: app res first (it wins), then each AAR's res in Maven's order ---------------------
RES_ARGS=(-S "$BASEDIR/src/main/res")
PKGS=()
for d in "$BUILD"/aar/main/*/; do
  d=${d%/}
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then PKGS+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
done
ASSETS=()
if [ -d "$BASEDIR/src/main/assets" ]; then ASSETS=(-A "$BASEDIR/src/main/assets"); fi
GEN="$BUILD/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
AAPT_CMD=("$AAPT" package -f -m --auto-add-overlay
  -M "$BASEDIR/src/main/AndroidManifest.xml"
  "${RES_ARGS[@]}" ${ASSETS[@]+"${ASSETS[@]}"}
  -I "$FRAMEWORK"
  -J "$GEN"
  --output-text-symbols "$BUILD"
  -F "$BUILD/resources.ap_")
printf '%q ' "${AAPT_CMD[@]}" > "$BUILD/aapt-command.txt"; echo >> "$BUILD/aapt-command.txt"
echo "[android-res] aapt package: $((${#RES_ARGS[@]} / 2)) res folders, -I $FRAMEWORK (full command: $BUILD/aapt-command.txt)"
"${AAPT_CMD[@]}"

APP_R="$GEN/${APP_PACKAGE//.//}/R.java"
sed -i 's/^    public static final class /    public static class /' "$APP_R"
TYPES=$(sed -n 's/^    public static class \([A-Za-z_]*\) {.*/\1/p' "$APP_R")
for pkg in $(printf '%s\n' "${PKGS[@]}" | sort -u); do
  mkdir -p "$GEN/${pkg//.//}"
  {
    echo "package $pkg;"
    echo "/** Generated by android-res.sh: every resource id comes from $APP_PACKAGE.R. */"
    echo "public final class R {"
    for t in $TYPES; do echo "    public static final class $t extends $APP_PACKAGE.R.$t { }"; done
    echo "}"
  } > "$GEN/${pkg//.//}/R.java"
done
echo "[android-res] R.java for $APP_PACKAGE + ${#PKGS[@]} library packages"

# --- 4. Robolectric binary-resources config --------------------------------------------------
CFG="$BUILD/test-classes/com/android/tools"
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_merged_assets=$BASEDIR/src/main/assets
android_resource_apk=$BUILD/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
