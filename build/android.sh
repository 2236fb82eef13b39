#!/usr/bin/env bash
# Android part of the build, run by Maven (pom.xml, exec plugin) after the AARs are copied to <build>/aars:
# 0. unpacks each AAR;
# 1. puts each AAR's classes.jar (and its libs/*.jar) into the class output folder, so Maven's class path has them;
# 2. runs Debian's aapt on src/main/AndroidManifest.xml, src/main/res and each AAR's res/: it writes the R classes
#    (com.dranevex.zhiwang.R and each AAR package's R) and the resource package that Robolectric loads;
# 3. writes com/android/tools/test_config.properties, which tells Robolectric where those are.
set -euo pipefail
BASE=$1; BUILD=$2; CLASSES=$3
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$BUILD/aars; GEN=$BUILD/generated-sources/r
mkdir -p "$CLASSES" "$GEN"
# unzip a jar's classes into the class output folder (exit 11: nothing to exclude)
classes() { (cd "$CLASSES" && unzip -qo "$1" -x 'META-INF/*' >/dev/null 2>&1) || [ $? -eq 11 ]; }
res_args=(); pkgs=()
for file in "$AARS"/*.aar; do
  aar=${file%.aar}
  [ "$aar" -nt "$file" ] || { rm -rf "$aar"; mkdir -p "$aar"; (cd "$aar" && unzip -qo "$file"); }
  if [ -f "$aar/classes.jar" ]; then classes "$aar/classes.jar"; fi
  for lib in "$aar"/libs/*.jar; do if [ -f "$lib" ]; then classes "$lib"; fi; done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
  "${assets[@]}" -I "$FRAMEWORK" -J "$GEN" -F "$BUILD/resources.ap_"
mkdir -p "$CLASSES/com/android/tools"
cat > "$CLASSES/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$BUILD/resources.ap_
android_custom_package=com.dranevex.zhiwang
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
PROPS
# 4. the stand-in native library "safety" (stubs/native/safety.c) that util/SafetyUtil loads, built for this
#    machine (Arm or x86) with gcc against the JNI headers of the JDK whose javac builds the code
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$BUILD/native"
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" -o "$BUILD/native/libsafety.so" "$BASE/stubs/native/safety.c"
