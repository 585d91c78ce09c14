#!/usr/bin/env bash
# Build step run by Maven: unpacks the AARs copied to target/aars, puts their classes into
# target/classes, and links the app's resources with theirs into target/app.ap_ and R.java files.
set -euo pipefail
cd "$(dirname "$0")"
res=(); packages=()
for aar in target/aars/*.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt v1 does not know <id name=".."/> in values.
    grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p target/generated-sources/r target/classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -F target/app.ap_ -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
echo "android_resource_apk=$PWD/target/app.ap_" > target/classes/com/android/tools/test_config.properties
