# Unpacks the AARs (classes onto the class path) and makes R and target/app.ap_ with Debian's aapt.
set -e
cd target
mkdir -p r classes test-classes/com/android/tools
S= P=
for f in aar/*.aar; do
  d=aar/$(basename $f .aar); rm -rf $d; unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  v=$d/res/values/values.xml
  [ -f $v ] && sed -i 's/<id name=/<item type="id" name=/g; s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' $v
  [ -d $d/res ] && S="$S -S $d/res"
  P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
M=$(realpath ../src/main/AndroidManifest.xml)
# Android 10's aapt knows no specialUse service type; Robolectric reads the full manifest.
sed 's/ android:foregroundServiceType="[^"]*"//' $M > r/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M r/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res $S -J r -F app.ap_ --extra-packages ${P#:}
javac -nowarn -d classes $(find r -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $M $PWD/app.ap_ > test-classes/com/android/tools/test_config.properties
