#!/usr/bin/env bash
# Puts the AARs' classes on the classpath and builds the resource table and R classes with Debian's aapt.
# Run by Maven (exec-maven-plugin, generate-sources) from the project root.
set -euo pipefail
T=target
AARS=$T/aars
GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$AARS" "$GEN" "$T/classes" "$T/test-classes"

# build-classpath writes the AAR paths separated by ':'
compile_aars=$(tr ':' '\n' < "$T/aar-compile.txt")
all_aars=$(tr ':' '\n' < "$T/aar-all.txt")

res_args=()
packages=()
for aar in $all_aars; do
  name=$(basename "$aar" .aar)
  dir=$AARS/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir/x"
    unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$dir/x" 2>/dev/null || true
    # aapt 1 reads neither <id name=.../> nor android:lStar (newer than its framework)
    if [ -d "$dir/x/res" ]; then
      grep -rlE '<id name=|android:lStar' "$dir/x/res" | while read -r f; do
        sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\s*\/>/d' "$f"
      done || true
    fi
  fi
  dest=$T/test-classes
  grep -qxF "$aar" <<<"$compile_aars" && dest=$T/classes
  for jar in "$dir"/x/classes.jar "$dir"/x/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qqo "$jar" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/MANIFEST.MF' -d "$dest"
  done
  [ ! -d "$dir/x/res" ] || res_args+=(-S "$dir/x/res")
  if [ -s "$dir/x/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/x/AndroidManifest.xml" | head -1)")
  fi
done

# Robolectric takes activities from this manifest: the tests' host activity joins the app's own.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  src/main/AndroidManifest.xml > $T/AndroidManifest.xml

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M $T/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" -J "$GEN" -F $T/resources.ap_

# The app's R is the hand-written src/main/java/ch/nuage/elou4n/R.java (public.xml gives aapt the same ids).
rm -f "$GEN/ch/nuage/elou4n/R.java"
# core reads the styleable index it dropped above
grep -rl 'ColorStateListItem_lStar' "$GEN" | while read -r f; do
  sed -i 's/^\(\s*\)public static int ColorStateListItem_lStar\(.*\)$/&\n\1public static int ColorStateListItem_android_lStar = ColorStateListItem_lStar;/' "$f"
done || true
