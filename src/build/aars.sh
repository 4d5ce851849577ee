#!/usr/bin/env bash
# Puts the aars' classes on the classpaths, runs aapt over the app's and the aars' res (R for each package)
# and writes Robolectric's test_config.properties. Run by Maven in generate-sources, from the project folder.
set -e
top=$(pwd); t=$top/${1:-target}
res=(); pkgs=()
for scope in compile provided test; do
  [ -d "$t/dependency/$scope" ] || continue
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in "$t/dependency/$scope"/*.aar; do
    x=$t/aars/$(basename "$aar" .aar)
    rm -rf "$x"; mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ $scope != test ]; then
      [ -d "$x/res" ] && res+=(-S "$x/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
rm -f "$t/generated-sources/r/com/drasalio/friendsfirst/Manifest.java"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.drasalio.friendsfirst
P
