#!/usr/bin/env bash
# Run by Maven in generate-sources: copies the sources less the left-out files, unpacks the AARs'
# classes onto the class path, makes R with aapt and writes Robolectric's resource config.
# Arguments: framework-res.apk, then the left-out list (paths under src/main/java, blank-separated).
set -euo pipefail
cd "$(dirname "$0")/.."
fw=$1
left_out=${2:-}
t=target

rm -rf $t/src-main
mkdir -p $t
cp -al src/main/java $t/src-main
for f in $left_out; do
  rm -f "$t/src-main/$f"
done

mkdir -p $t/classes $t/test-classes $t/aar $t/generated-sources/aapt
res_dirs=()
packages=()
unpack() { # aar, classes folder
  local aar=$1 dest=$2 name
  name=$(basename "$aar" .aar)
  local dir=$t/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt v1 rejects <id name="x"/>; framework-res 29 has no android:lStar
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' \
        -e 's#android:lStar="[^"]*"##g' {} +
    fi
    touch "$dir/.done"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
  # Kotlin finds top-level extensions (core-ktx's View.isVisible) through the .kotlin_module files.
  [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$dest" 2>/dev/null || true; }
  if [ -d "$dir/libs" ]; then
    for j in "$dir"/libs/*.jar; do unzip -q -o "$j" -d "$dest" -x 'META-INF/*'; done
  fi
  if [ "$dest" = "$t/classes" ]; then
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  fi
}

runtime=$(tr ':' ' ' < $t/aar-runtime.txt)
for a in $runtime; do unpack "$a" $t/classes; done
for a in $(tr ':' ' ' < $t/aar-test.txt); do
  case " $runtime " in *" $a "*) ;; *) unpack "$a" $t/test-classes ;; esac
done

extra=$(IFS=:; echo "${packages[*]}")
# Assets go through target/assets so the OCR models (Debian's tesseract-ocr-eng/-rus) join them at
# build time without being committed.
rm -rf $t/assets && mkdir -p $t/assets/tessdata
[ -d src/main/assets ] && cp -al src/main/assets/. $t/assets/
cp /usr/share/tesseract-ocr/*/tessdata/{eng,rus}.traineddata $t/assets/tessdata/ 2>/dev/null || true
assets=(-A $t/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" \
  -S src/main/res "${res_dirs[@]}" "${assets[@]}" -J $t/generated-sources/aapt \
  --extra-packages "$extra" -F $t/resources.ap_

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=target/resources.ap_
android_custom_package=org.dalratra
EOF
