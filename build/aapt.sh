# Makes R (com.obvifen.R and each aar's R) and target/resources.ap_ with Debian's aapt 1,
# unpacks each aar's classes into target/classes, and points Robolectric at the resources.
set -e
T=${1:-target}
mkdir -p $T/classes $T/generated-sources/r
T=$(readlink -f $T)
RES=""; PKGS=""
for f in $T/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo $f classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true)
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo $d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ]; then
    find $d/res -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' {} +
    find $d/res -path "*values*" -name "*.xml" -exec sed -i "s#<attr name=\"android:lStar\"/>#<attr format=\"float\" name=\"android_lStar\"/>#g" {} +
    find $d/res -path "*values*" -name "*.xml" -exec sed -i -E "s#<attr format=\"[^\"]*\" name=\"android:#<attr name=\"android:#g" {} +
    RES="$RES -S $d/res"; PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $RES \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${PKGS#:} \
  -J $T/generated-sources/r -F $T/resources.ap_
# com.torvovik.blecore.R and com.shockwave.pdfium.R are first-commit files with fixed ids: never generated.
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.obvifen
P
