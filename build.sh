#!/usr/bin/env bash
# What Android's own build does and Maven has no plugin for, run by the pom in generate-sources:
# unpacks the AARs (classes into the class output, resources for aapt), packs the manifest and
# resources with Debian's aapt into target/app.ap_ and R.java, tells Robolectric where they are,
# and builds libnativelib for this machine. Needs aapt, android-framework-res, unzip and gcc.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native"

unpack() { # unpack <class output> <aar>...
  local out=$1 aar dir
  shift
  for aar in "$@"; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
  done
}
unpack "$t/classes" $MAIN_AARS
unpack "$t/test-classes" $TEST_AARS

# The libraries whose resources and R the app's jobs use: androidx.startup's provider,
# WorkManager's manifest entries, Play services' version and error dialog.
res=()
for lib in startup-runtime work-runtime play-services-basement play-services-base; do
  res+=(-S "$(echo "$t"/aar/"$lib"-[0-9]*/res)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages androidx.startup:androidx.work:com.google.android.gms.common:com.google.android.gms.base \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/app.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
PROPS

gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$t/native/libnativelib.so" src/main/cpp/nativelib.c
