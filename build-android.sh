#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library AARs
# (classes into target/classes, resources to aapt), makes R and the resource
# package with Debian's aapt (also the Baidu-flavor example game's), and builds the
# native recorder stand-in (stubs/native) with gcc.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/test-libs" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  if [[ $(basename "$aar") == *.monitor-* ]]; then
    cp "$dir/classes.jar" "$target/test-libs/monitor.jar"
  fi
  [[ $(basename "$aar") == androidx.test.* ]] && continue
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_"

# The Baidu-flavor example game: the same package with the game's own resources (example/baidu/res)
# over the SDK's; standin.BaiduGameRunner gives it to Robolectric.
mkdir -p "$target/baidu-game"
aapt package -f --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/example/baidu/res" -S "$root/src/main/res" "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/baidu-game/resources.ap_"

jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I "$jdk/include" -I "$jdk/include/linux" \
  -o "$target/native/libglshim.so" "$root"/stubs/native/*.c
