#!/usr/bin/env bash
# Unpacks each AAR that Maven copied and its classes.jar, then has aapt make R and the resource package.
# Arguments: the AAR folder, the R source folder, the main and test class folders, the target folder.
set -e
aars=$1; rdir=$2; classes=$3; testclasses=$4; target=$5
mkdir -p "$rdir" "$classes" "$testclasses"
res=(); pkgs=""
for aar in "$aars"/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    out=$classes
    case $d in */androidx.test*) out=$testclasses;; esac
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
    if [ "$out" = "$classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m -J "$rdir" -M src/main/AndroidManifest.xml -A src/main/assets -0 mp3 \
    -S src/main/res "${res[@]}" --auto-add-overlay --extra-packages "${pkgs#:}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
