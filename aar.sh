#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that the dependency plugin copied to
# target/aar, puts their classes in target/classes, and has aapt make the R classes and the
# resources APK that Robolectric reads through com/android/tools/test_config.properties.
set -eu
cd target
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1"; }
res=() packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(package_of "$dir/AndroidManifest.xml")"); fi
done
rm -rf r && mkdir -p r classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r -F resources.apk
javac -nowarn -d classes $(find r -name R.java)
printf 'android_resource_apk=%s\nandroid_custom_package=%s\n' "$PWD/resources.apk" "$(package_of ../src/main/AndroidManifest.xml)" \
  > classes/com/android/tools/test_config.properties
