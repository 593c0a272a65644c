#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes, and
# runs Debian's aapt over the app's resources and theirs: R classes into target/generated-sources/r,
# binary resources into target/resources.ap_ (Robolectric reads them, see test_config.properties).
set -euo pipefail
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d $t/aar/$name
  [ -f $t/aar/$name/classes.jar ] && unzip -qo $t/aar/$name/classes.jar -x 'META-INF/*' -d $t/classes
  [ -d $t/aar/$name/res ] && res+=(-S $t/aar/$name/res)
  if [ -s $t/aar/$name/R.txt ]; then
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/$name/AndroidManifest.xml | head -1))
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/resources.ap_ --extra-packages "$extra"
