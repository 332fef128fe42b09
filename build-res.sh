#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs copied to target/aars onto the class path, links
# the app's, Capacitor's and every AAR's resources with Debian's aapt (R classes of the libraries and
# target/resources.ap_) and writes the test_config.properties that Robolectric reads.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/classes/com/android/tools $t/assets $t/generated-sources/r
cp -r src/main/assets/. $cap/assets/native-bridge.js $t/assets/
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
    done
    if [ -f "$d/res/values/values.xml" ]; then
        # Debian's aapt is older than the AARs.
        sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' \
            "$d/res/values/values.xml"
    fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/generated-sources/r \
    --extra-packages "$pkgs"
# The app's R is the hand-written src/main/java/com/dorravik/app/R.java.
rm $t/generated-sources/r/com/dorravik/app/R.java
cat > $t/classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/$t/assets
android_custom_package=com.dorravik.app
END
