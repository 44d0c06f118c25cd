#!/bin/sh
# Maven puts no AAR on a class path: unpacks the AARs that the build lists into the class folders
# and links the app's resources with theirs through Debian's aapt, for Robolectric to read.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=""
pkgs=""
unpack() {
    for a in $(tr ':' ' ' < $T/$1); do
        d=$T/aar/$(basename $a .aar)
        [ -d $d ] && continue
        unzip -qo $a -d $d
        for j in $d/classes.jar $d/libs/*.jar; do
            if [ -f $j ]; then unzip -qo $j -d $T/$2 -x 'META-INF/MANIFEST.MF'; fi
        done
        if [ -d $d/res ]; then
            sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' $d/res/values*/*.xml 2>/dev/null || true
            res="$res -S $d/res"
        fi
        if [ -s $d/R.txt ]; then
            pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
        fi
    done
}
unpack aars-main.txt classes
unpack aars-test.txt test-classes
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    -F $T/resources.ap_ --extra-packages ${pkgs#:}
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.pelvivan.android
PROPS
