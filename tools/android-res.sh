#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs (classes into target/classes, test-only ones into
# target/test-classes), rewrites their res for aapt v1, and runs one aapt over the app's res and theirs,
# making R.java for the app and every library package and the resources apk that Robolectric loads.
# Usage: android-res.sh BASEDIR TARGET MAIN_AAR_LIST TEST_AAR_LIST
set -eu
base=$1 target=$2 main_list=$3 test_list=$4
gen=$target/android
rm -rf "$gen/aar" "$target/generated-sources/r"
mkdir -p "$gen/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # zip dir
  unzip -qo "$1" -d "$2"
}

res_dirs=() packages=()
split() { tr ':' '\n' < "$1" | grep '\.aar$' || true; }
main_aars=$(split "$main_list")
for aar in $(split "$test_list"); do
  dir=$gen/aar/$(basename "$aar" .aar)
  mkdir -p "$dir" && unpack "$aar" "$dir"
  if grep -qxF "$aar" <<< "$main_aars"; then classes=$target/classes; else classes=$target/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unpack "$jar" "$classes"
  done
  grep -qxF "$aar" <<< "$main_aars" || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects three pieces of aapt2-era syntax in library res
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    find "$dir/res" -path '*/values*/*.xml' -exec perl -pi -e 's#<attr format="[^"]*" (name="android:)#<attr $1#g; s#(<attr name="android:[^"]*") format="[^"]*"#$1#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
cmd=(aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res"
  "${res_dirs[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$gen/resources.ap_")
"${cmd[@]}"
