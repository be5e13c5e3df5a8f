#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, makes R with
# Debian's aapt from src/main/res and the AARs' resources, and builds the stand-in native library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-aar-classes $T/aar-x $T/generated-sources/r $T/native
echo "127.0.0.1 localhost" > $T/hosts

resdirs=() pkgs=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    x=$T/aar-x/$name
    out=$T/classes
    case $name in androidx.test*) out=$T/test-aar-classes ;; esac
    if [ ! -d "$x" ] || [ "$aar" -nt "$x" ]; then
        rm -rf "$x" && mkdir -p "$x" && unzip -qo "$aar" -d "$x"
        for jar in "$x"/classes.jar "$x"/libs/*.jar; do
            [ -f "$jar" ] || continue
            unzip -qo "$jar" -x 'META-INF/*' -d "$out" 2>/dev/null || [ $? -eq 11 ]
        done
    fi
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then resdirs+=(-S "$x/res"); fi
    if [ -s "$x/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    "${assets[@]}" -I $FW -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_

if [ -f stubs/native/vtstatedetector.c ]; then
    jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
    gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" stubs/native/vtstatedetector.c \
        -o $T/native/libvtstatedetector.so
fi
