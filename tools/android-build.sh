#!/usr/bin/env bash
# The Android part of the build, run by Maven in generate-sources (argument: the JDK's home):
# the AARs' classes onto the class path, R.java and the resource APK from Debian's aapt,
# Robolectric's test_config.properties, and the native engine stand-in (stubs/engine) built with gcc.
# With "--r DIR" it only writes R.java into DIR (tools/compile-all.sh).
set -euo pipefail
cd "$(dirname "$0")/.."
rdir=target/generated-sources/r; apk=(-F target/resources.ap_)
[ "${1:-}" = --r ] && { rdir=$2; apk=(); shift 2; }
jdk=${1:-${JAVA_HOME:-}}
[ -d "$jdk/include" ] || jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes "$rdir" $t/native $t/test-classes/com/android/tools

# Each AAR unpacked; its classes into target/classes, which is on the compile and the test class path.
for aar in $t/aar/*.aar; do
  dir=${aar%.aar}
  [ "$dir/.unpacked" -nt "$aar" ] && continue
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
  # Debian's aapt (Android 10) reads ids only in their older form.
  find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
  # nor android:lStar (Android 12); core's ColorStateListItem reads its own lStar in its place (below).
  find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
  touch "$dir/.unpacked"
done

# R.java for the app and for every library whose classes read their own R, and the resource APK.
libres=(); packages=()
for dir in $t/aar/*/; do
  [ -d "$dir/res" ] && libres+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
packages+=(androidx.legacy.preference)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" \
  "${assets[@]}" -I $framework -J "$rdir" --extra-packages "$extra" "${apk[@]}"
sed -i -E 's/^( *public static (final )?int )ColorStateListItem_lStar=([0-9]+);/&\n\1ColorStateListItem_android_lStar=\3;/' \
  $(grep -rl ColorStateListItem_lStar "$rdir")
[ ${#apk[@]} -eq 0 ] && exit 0

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.norbetra.antiradar
PROPS

# The engine stand-in.
gcc -shared -fPIC -O1 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o $t/native/libVestigoEngines.so stubs/engine/*.c
