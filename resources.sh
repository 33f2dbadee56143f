#!/bin/bash
# Unpacks the aar libraries, puts their classes on the class path, and has aapt make R (for the
# app, its own packages that name an R, and every library) and the resource package.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(); pkgs=(com.ralnotor.troposphere com.ralnotor.troposphere.bookmarks com.ralnotor.troposphere.agslogin com.ralnotor.troposphere.gating)
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  if [ -d $d/res ]; then res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.qualario.grsf10
END
# Kotlin reads a library's R package as a source package and then misses that package's classes in
# the libraries; their R classes go to a source root that only javac reads.
rm -rf $t/generated-sources/r-libs; mkdir -p $t/generated-sources/r-libs
for f in $(cd $t/generated-sources/r && find . -name R.java ! -path './com/ralnotor/*' ! -path './com/qualario/*'); do
  mkdir -p $t/generated-sources/r-libs/${f%/R.java}; mv $t/generated-sources/r/$f $t/generated-sources/r-libs/$f
done
