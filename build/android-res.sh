#!/bin/sh
# Unpacks the AAR dependencies and runs Debian's aapt: R for the app, com.syvatro.core and each AAR's package,
# and the resource APK that Robolectric loads. Called by the pom (generate-sources), from the project root.
set -e
T=target
cd $T/aar
for f in *.aar; do mkdir -p ${f%.aar} && unzip -qo $f -d ${f%.aar}; done
cd ../..
RES=""; PKGS="com.syvatro.core"
for d in $T/aar/*/; do
  [ -d ${d}res ] && RES="$RES -S ${d}res"
  p=$(grep -o 'package="[^"]*"' ${d}AndroidManifest.xml | sed 's/package="\(.*\)"/\1/')
  PKGS="$PKGS:$p"
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $PKGS
