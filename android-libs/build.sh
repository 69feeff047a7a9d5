#!/usr/bin/env bash
# Turns the copied AARs into plain classes (target/classes), and the app's res/ plus the AARs' res/ into
# R.java (target/generated-sources/r) and target/resources.ap_ with Debian's aapt 1, for Robolectric.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
t="$here/target"
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/generated-sources/r" && mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r"
resargs=(-S "$root/src/main/res") pkgs=()
for aar in "$t"/aar/*.aar; do
  n=$(basename "$aar" .aar); d="$t/aar-x/$n"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    rm -rf "$d"/res/*-v3[0-9]* "$d"/res/*-v[4-9][0-9]*
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
    resargs+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -f "$t/classes/META-INF/MANIFEST.MF" "$t/classes/module-info.class"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" -I "$fw" \
  "${resargs[@]}" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
# The test manifest adds the activities that ui-test-manifest and androidx.test core declare.
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n<activity android:name="androidx.test.core.app.InstrumentationActivityInvoker$BootstrapActivity" android:exported="true"/>\n<activity android:name="androidx.test.core.app.InstrumentationActivityInvoker$EmptyActivity" android:exported="true"/>\n<activity android:name="androidx.test.core.app.InstrumentationActivityInvoker$EmptyFloatingActivity" android:exported="true"/>\n</application>#' \
  "$root/src/main/AndroidManifest.xml" > "$t/AndroidManifest-merged.xml"
mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$t/AndroidManifest-merged.xml
android_custom_package=com.valnenor.app
P
