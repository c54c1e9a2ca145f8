#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R with aapt (Maven alone does neither).
# Run by Maven in generate-sources, from the project root, after copy-dependencies has put
# every AAR in target/aars/all and those the app itself needs in target/aars/main.
set -euo pipefail
out=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/r"
mkdir -p "$out/aar" "$out/r" "$out/classes" "$out/test-classes"
res_args=() packages=()
for aar in "$out"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    unzip -qo "$aar" -d "$dir"
    classes="$out/test-classes"
    [ -e "$out/aars/main/$name.aar" ] && classes="$out/classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" -J "$out/r" -F "$out/resources.ap_"
javac -nowarn --release 8 -d "$out/classes" $(find "$out/r" -name '*.java')
