#!/usr/bin/env bash
# Android's build step for Maven: unpacks the AARs that Maven copied to target/aars, puts their
# classes into target/classes (as an APK's dex holds them), and makes R for the app and for every
# library package with Debian's aapt, with the resource file and test_config.properties that
# Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res)
packages=org.devio.rn.splashscreen
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 can't parse <id name="..."/>
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.recyclerview's R is kept in the sources
    if [ "$package" != androidx.recyclerview ]; then packages+=":$package"; fi
  fi
done
# The splash package's refs.xml aliases launch_screen to itself, which in aapt 1 beats the app's layout.
cp -r node_modules/react-native-splash-screen/android/src/main/res $t/aar/splash-res
rm $t/aar/splash-res/values/refs.xml
res+=(-S $t/aar/splash-res)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" --extra-packages "$packages" \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.peldavia.app
PROPERTIES
