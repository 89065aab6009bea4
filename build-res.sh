#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes (the compile
# and test class path), their resources are linked with the kit's own by aapt, which writes R.
set -e
out=target; mkdir -p $out/classes/com/android/tools $out/generated-sources/r $out/aar-x
res=(-S src/main/res); pkgs=()
for aar in $out/aar/*.aar; do
  n=$(basename "$aar" .aar); d=$out/aar-x/$n; mkdir -p "$d"
  (cd "$d" && jar xf "../../../$aar")
  [ -f "$d/classes.jar" ] && (cd $out/classes && jar xf "../aar-x/$n/classes.jar")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$p" != androidx.cardview ] && pkgs+=("$p")   # its R is in src/main/java
  fi
done
rm -rf $out/classes/META-INF   # the AARs' jar manifests
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J $out/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F $out/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.mellalix.payment.kit\n' \
  "$PWD/$out/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $out/classes/com/android/tools/test_config.properties
