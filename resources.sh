#!/bin/bash
# Builds the Android resources with aapt2 (Maven runs it before compiling): unpacks the AARs that
# copy-dependencies put in target/aar, puts their classes in target/classes, links their resources
# and the app's into target/resources.ap_ with the ids that the committed R.java files hold,
# compiles the libraries' R classes and writes Robolectric's test_config.properties.
set -e
T=$PWD/target
rm -rf $T/aar/x $T/res $T/gen
mkdir -p $T/aar/x $T/res $T/classes/com/android/tools
extra=()
for aar in $T/aar/*.aar; do
  d=$T/aar/x/$(basename $aar .aar)
  unzip -qo $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f $j ]; then unzip -qo $j -d $T/classes; fi
  done
  if [ -d $d/res ]; then aapt2 compile --dir $d/res -o $T/res/$(basename $d).zip; fi
  pkg=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  case $pkg in androidx.appcompat|androidx.lifecycle.viewmodel.savedstate) continue;; esac
  if [ -s $d/R.txt ]; then extra+=(--extra-packages $pkg); fi
done
# every id in the committed R classes keeps its value
awk '/final class/{t=$5} /static int/{n=$4; v=$6; sub(/;/,"",v); if (t=="style") gsub(/_/,".",n)
  printf "com.example.bigtablo30:%s/%s = 0x%08x\n", t, n, v}' \
  $(find src/main/java -name R.java) > $T/stable-ids.txt
aapt2 compile --dir src/main/res -o $T/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --stable-ids $T/stable-ids.txt --auto-add-overlay $(for z in $T/res/*.zip; do echo -R $z; done) -R $T/app.zip \
  -o $T/resources.ap_ --java $T/gen --custom-package androidx.appcompat "${extra[@]}" --non-final-ids
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.example.bigtablo30
END
