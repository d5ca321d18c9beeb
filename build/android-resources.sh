#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, links all resources with Debian's aapt against
# framework-res.apk, writes Robolectric's test_config.properties, and makes what the stand-in in
# stubs/ needs: its TLS certificate and trust store (keytool) and the update folder's APK.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r $T/stub-update
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/stub-update
res=(); pkgs=()
for a in $T/aars/*/*.aar; do
  name=$(basename "$a" .aar); d=$T/aar/$name
  unzip -qo "$a" -d "$d"
  case $name in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  rm -rf "$out/META-INF" "$out/module-info.class"
  if [ -d "$d/res" ] && [ $out = $T/classes ]; then
    # aapt 1 knows neither android:lStar nor the <id name=.../> form.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res "${res[@]}" -J $T/generated-sources/r --custom-package androidx.media3.ui \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=tv.lannerex.nativepilot
PROPS
if [ ! -f $T/stub-trust.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=streamhub.example \
    -ext SAN=dns:streamhub.example,dns:updates.example -keystore $T/stub-server.p12 -storetype PKCS12 \
    -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore $T/stub-server.p12 -storepass changeit -file $T/stub.cer
  keytool -importcert -noprompt -alias stub -file $T/stub.cer -keystore $T/stub-trust.p12 \
    -storetype PKCS12 -storepass changeit
fi
aapt package -f -M stubs/update/AndroidManifest.xml -I $FW -F $T/stub-update/native-pilot-27.apk
sed "s/@SHA256@/$(sha256sum $T/stub-update/native-pilot-27.apk | cut -d' ' -f1)/" stubs/update/manifest.json \
  > $T/stub-update/manifest.json
