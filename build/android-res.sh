#!/usr/bin/env bash
# Scompatta gli AAR di AndroidX copiati da Maven in target/aars (classi in target/classes,
# quelli di Robolectric in target/test-classes), corregge le tre forme che aapt v1 rifiuta,
# collega le risorse con aapt e scrive le classi R delle librerie e la configurazione che
# Robolectric legge per trovare manifest e risorse.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=(-S src/main/res)
PKGS=()
for aar in $T/aars/*.aar $T/aars-test/*.aar; do
  [ -f "$aar" ] || continue
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  dest=$T/classes
  case "$aar" in $T/aars-test/*) dest=$T/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # 11: nessun file escluso trovato, non un errore
    unzip -qo "$jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$dest" = $T/classes ]; then
    # <id name="x"/> -> <item type="id" name="x"/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    # niente format= sugli attributi android: dentro declare-styleable
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g; s/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' {} +
    # riferimenti in avanti @id/ fuori da values -> @+id/
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    RES+=(-S "$dir/res")
    PKGS+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  "${RES[@]}" -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages "$EXTRA"
# La R dell'app resta quella committata in src/main/java
rm -f $T/generated-sources/r/com/renvonix/servicemw/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.renvonix.servicemw
PROPS
