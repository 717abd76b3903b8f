#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources). Unpacks the AndroidX libraries that the dependency
# plugin copied into target/deps-main and target/deps-test onto the compile and test classpaths,
# then builds with aapt the resource table and the libraries' R classes that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
res=() packages=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  mkdir -p $out
  for f in $t/deps-$kind/*; do
    case $f in
      *.jar) unzip -qo "$f" -d $out ;;
      *.aar)
        d=$t/aar/$(basename "$f" .aar)
        rm -rf $d && mkdir -p $d && unzip -qo "$f" -d $d
        [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $out
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)")
        if [ -d $d/res ]; then
          # aapt 1 reads neither aapt2's <id name="x"/> nor android:lStar (newer than its framework)
          find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
          res+=(-S $d/res)
        fi ;;
    esac
  done
done
gen=$t/generated-sources/r
mkdir -p $gen
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $gen \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -F $t/resources.ap_
# The committed R.java is the app's R, with its own ids (pinned by res/values/public.xml).
rm $gen/com/example/evakuator/R.java
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.example.evakuator
EOF
