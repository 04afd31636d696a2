#!/usr/bin/env bash
# Links the app's res and assets with the libraries' res by Debian's aapt2: writes R for the app and
# every library package, the binary resources apk, and the config by which Robolectric loads them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${T:-target}
AAR=$T/aar
RES=$T/aar-res
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
LIBS="core appcompat appcompat-resources recyclerview coordinatorlayout cardview drawerlayout customview customview-poolingcontainer viewpager viewpager2 material constraintlayout emoji2 alipaysdk-android"

for aar in "$AAR"/*.aar; do
  d="${aar%.aar}"
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$aar" -d "$d"; }
done
rm -rf "$RES" "$T/generated-sources/r"
mkdir -p "$RES" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
for lib in $LIBS; do
  [ -d "$AAR/$lib/res" ] && cp -r "$AAR/$lib/res" "$RES/$lib"
done

# Material 1.12.0: this framework-res (and the linker with it) knows neither -v31/-v34 folders, nor macros, nor 30% dimens, nor "@id/"
# for ids that no file declares.
rm -rf "$RES"/material/*-v31 "$RES"/material/*-v34
python3 - "$RES/material" <<'PY'
import os, re, sys
root = sys.argv[1]
macros = {}
for d, _, fs in os.walk(root):
    for f in fs:
        if f.endswith(".xml"):
            for n, v in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(d, f), encoding="utf-8").read()):
                macros[n] = v
for d, _, fs in os.walk(root):
    for f in fs:
        if not f.endswith(".xml"):
            continue
        p = os.path.join(d, f)
        s = open(p, encoding="utf-8").read()
        t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", s)
        t = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
        t = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
        if os.path.basename(d).startswith("layout"):
            t = t.replace('"@id/', '"@+id/')
        if t != s:
            open(p, "w", encoding="utf-8").write(t)
PY
# ConstraintLayout 2.1.4: no format on android: attributes in its styleables.
sed -i -E 's/(<attr name="android:[^"]+") format="[^"]*"/\1/g' "$RES"/constraintlayout/values/values.xml
sed -i -E 's/<attr format="[^"]*" (name="android:[^"]+")/<attr \1/g' "$RES"/constraintlayout/values/values.xml
# Core 1.13.0: android:lStar is unknown to this framework-res.
sed -i -E 's#<attr name="android:lStar"/>##g' "$RES"/core/values/values.xml

# aapt2 (Debian's aapt v1 wants attr as type 0x01, but public.xml keeps the code's numeric ids:
# anim 0x01, attr 0x03, ..., string 0x0f, style 0x10). Library res are overlays, the app's res last.
mkdir -p src/main/assets
rm -rf "$T/flat"; mkdir -p "$T/flat"
args=()
for lib in $LIBS; do
  [ -d "$RES/$lib" ] || continue
  aapt2 compile --dir "$RES/$lib" -o "$T/flat/$lib.zip"
  args+=(-R "$T/flat/$lib.zip")
done
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --java "$T/generated-sources/r" --auto-add-overlay "${args[@]}" -R "$T/flat/app.zip" -A src/main/assets \
  --extra-packages androidx.core:androidx.appcompat:androidx.appcompat.resources:androidx.recyclerview:androidx.coordinatorlayout:androidx.cardview:androidx.drawerlayout:androidx.customview:androidx.customview.poolingcontainer:androidx.viewpager:androidx.viewpager2:com.google.android.material:androidx.constraintlayout.widget:androidx.emoji2:com.alipay.sdk
# Core 1.13.0 and Material read ColorStateListItem's android:lStar, dropped above: its index is that of the libraries' lStar.
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's/^( *)public static final int ColorStateListItem_lStar=([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.mm.camera
PROPS

# The AARs' classes, on the compile and test class path by way of target/classes.
mkdir -p "$T/classes"
for jar in "$AAR"/*/classes.jar "$AAR"/*/libs/*.jar; do
  stamp="$T/classes/.unpacked-$(echo "${jar#$AAR/}" | tr '/' '-')"
  [ -e "$stamp" ] || { unzip -qo "$jar" -d "$T/classes"; touch "$stamp"; }
done
rm -rf "$T/classes/META-INF"
# The WeChat SDK's classes are Java 7 class files without the stack map frames that the JVM wants from Java 7
# on (Android's dexer needs none); marked Java 6, they are verified by type inference instead of refused.
python3 - "$T/classes/com/tencent/mm/opensdk" <<'PY'
import os, sys
for d, _, fs in os.walk(sys.argv[1]):
    for f in fs:
        p = os.path.join(d, f)
        b = bytearray(open(p, "rb").read())
        if f.endswith(".class") and b[6:8] == b"\x00\x33":
            b[7] = 0x32
            open(p, "wb").write(b)
PY
