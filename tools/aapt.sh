# Makes R and the resource apk from src/main/res and the support library AARs, and builds the
# stand-in native library of stubs/. Run from the project root (Maven's generate-sources does).
set -e
mkdir -p target/generated-sources/r target/classes target/native
res=""; pkgs=""
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "${pkgs#:}" -F target/classes/resources.ap_
JH=$(dirname $(dirname $(readlink -f $(which javac))))
gcc -shared -fPIC -I$JH/include -I$JH/include/linux -o target/native/libgojni.so stubs/gojni.c
