#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin would: puts the AARs' classes on the class paths,
# compiles the app's, Capacitor's and the AARs' res into one resources apk with Debian's aapt,
# writes the libraries' R classes, checks the app's ids against the committed R.java, and tells
# Robolectric where all of it is (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
R=$T/generated-sources/r
rm -rf "$T/aar-x" "$R" "$T/assets" "$T/lstar"
mkdir -p "$T/aar-x" "$R" "$T/assets" "$T/lstar/res/values" "$T/classes" "$T/test-classes/com/android/tools"

res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$T/classes
  [[ $aar == */aar/test/* ]] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  if [[ $aar == */aar/main/* && -f $d/R.txt ]]; then
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ]; then
      # aapt v1 wants <item type="id"> where newer tools write <id>
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item name="\1" type="id"/>#g' {} +
      res+=(-S "$d/res")
    fi
  fi
done

# android:lStar (API 31) is unknown to Debian's framework-res (API 29): declare it at its id
# (aapt's warnings on the ids past it are harmless and left out below).
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101056b"/></resources>' \
  > "$T/lstar/res/values/attrs.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"

cp -r src/main/assets/. "$CAP"/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$T/lstar.apk" \
  -A "$T/assets" -J "$R" -F "$T/resources.apk" --extra-packages "$pkgs" 2> >(grep -v '^ResourceType W' >&2)

# The app keeps its committed R.java: aapt's ids must be the same, and aapt's copy is not compiled.
ids() {
  awk '/ class [a-z_]+ /{c=$0; sub(/.* class /,"",c); sub(/ .*/,"",c)}
       / static int [A-Za-z0-9_]+=/{n=$0; sub(/.* static int /,"",n); sub(/;.*/,"",n); print c"."n}' "$1" | sort
}
differ=$(comm -23 <(ids src/main/java/com/dorsavan/android/R.java) <(ids "$R/com/dorsavan/android/R.java"))
if [ -n "$differ" ]; then echo "aapt's ids differ from R.java: $differ" >&2; exit 1; fi
rm "$R/com/dorsavan/android/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.apk
android_custom_package=com.dorsavan.android
EOF
