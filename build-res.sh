#!/usr/bin/env bash
# Run by Maven: links the app's, Capacitor's and each AAR's resources with Debian's aapt, puts the
# AARs' classes on the class path and lays out the files that Robolectric reads.
set -euo pipefail
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $T/classes $T/generated-sources/r $T/assets $T/test-classes/com/android/tools
res=() pkgs=com.getcapacitor.android
for aar in $T/aar/*.aar; do
    a=${aar%.aar}
    mkdir -p $a && (cd $a && jar xf ../$(basename $aar) classes.jar AndroidManifest.xml res)
    (cd $T/classes && jar xf ../../$a/classes.jar)
    [ -d $a/res ] || continue
    # Debian's aapt rejects <id name="x"/>.
    find $a/res -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S $a/res)
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $CAP/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.apk \
    --extra-packages $pkgs
# The committed R.java is the app's R.
rm $T/generated-sources/r/id/porsi/app/R.java
cp -r src/main/assets/. $CAP/assets/. $T/assets/
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=id.porsi.app
PROPS
