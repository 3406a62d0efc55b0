#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the aars that
# maven-dependency-plugin copied into target/aars, puts their classes on the
# classpath (target/classes), compiles the app's and the aars' resources with
# Debian's aapt (R sources into target/generated-sources/r, the resource table
# into target/resources.ap_ for Robolectric) and builds the JNI stand-ins in
# stubs/jni for this machine's arch into target/jni.
set -euo pipefail
base=${1:-.}
cd "$base"
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/jni"
res_args=()
packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes"
  # support-compat's resources duplicate androidx core's: aapt rejects the pair
  case "$name" in support-compat-*) continue ;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$t/classes/META-INF"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
# a source's " * libraries:" line names the libraries it builds (each with LIBRARY_<name>
# defined), " * link:" what they link
for src in stubs/jni/*.c; do
  [ -e "$src" ] || continue
  libs=$(sed -n 's|^ \* libraries: ||p' "$src")
  for lib in ${libs:-$(basename "$src" .c)}; do
    gcc -O2 -shared -fPIC -DLIBRARY_$lib -I"$java_home/include" -I"$java_home/include/linux" \
      -o "$t/jni/lib$lib.so" "$src" $(sed -n 's|^ \* link: ||p' "$src") -lm
  done
done
