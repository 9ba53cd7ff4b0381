#!/bin/sh
# Android resource/AAR step, run by Maven (exec-maven-plugin) in generate-sources from ${project.basedir}.
# In: target/aars/main/*.aar (app's AARs), target/aars/test/*.aar (test-only AARs, e.g. androidx.test:monitor).
# Out: target/generated-sources/aapt/**/R.java, target/resources.ap_, AAR classes in target/classes
#      (resp. target/test-classes), and target/test-classes/com/android/tools/test_config.properties for Robolectric.
set -e
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "missing aapt/framework-res: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=$PWD/target; M=$PWD/src/main
rm -rf $T/aar $T/generated-sources/aapt
mkdir -p $T/aar $T/generated-sources/aapt $T/classes $T/test-classes/com/android/tools
S=""; P=""
for f in $T/aars/main/*.aar $T/aars/test/*.aar; do
  [ -f "$f" ] || continue
  d=$T/aar/$(basename $f .aar); unzip -qo $f -d $d
  case $f in */test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
  case $f in */test/*) continue ;; esac
  [ -d $d/res ] && S="$S -S $d/res"
  # library whose code uses its own R class: generate R for its package too
  [ -s $d/R.txt ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n1)"
done
aapt package -f -m --auto-add-overlay -M $M/AndroidManifest.xml -I $FW -S $M/res $S \
  -J $T/generated-sources/aapt ${P:+--extra-packages ${P#:}} -F $T/resources.ap_
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $M/AndroidManifest.xml | head -n1)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  $M/AndroidManifest.xml $T/resources.ap_ $PKG > $T/test-classes/com/android/tools/test_config.properties
