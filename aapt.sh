#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar onto the class path; builds the resources apk and the libraries' R.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S $cap/res)
packages=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo $aar -d $dir
  [ ! -f $dir/classes.jar ] || unzip -qo $dir/classes.jar -d classes
  if [ -d $dir/res ]; then
    find $dir/res -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S $dir/res)
  fi
  packages+=:$(grep -o 'package="[^"]*"' $dir/AndroidManifest.xml | cut -d'"' -f2)
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A ../src/main/assets -A $cap/assets \
  -F res.apk -J generated-sources/r --custom-package com.getcapacitor.android --extra-packages ${packages#:}
