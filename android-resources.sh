#!/usr/bin/env bash
# Build step run by maven-antrun-plugin (pom.xml): unpacks the AARs that Maven copied under
# target/aar/{main,test}, compiles their resources and the app's with Debian's aapt2, links them
# into target/resources.ap_ with R.java for every package, compiles R into target/classes, tells
# Robolectric where the binary resources are, and writes the AAR jars as class path properties.
set -euo pipefail
base=$1
out=$base/target/aar
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/unpacked" "$out/flat" "$out/gen"
mkdir -p "$out/unpacked" "$out/flat" "$out/gen" "$base/target/classes"
flats=()
packages=com.example.watnient
: > "$out/classpath.properties"
all=""
for scope in main test; do
    jars=""
    for aar in "$out/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        dir=$out/unpacked/$name
        # unzip exits 11 when a pattern matches nothing; every AAR lacks some of these
        unzip -q -o "$aar" classes.jar 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$dir" || [ $? -eq 11 ]
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && jars="$jars:$jar"
        done
        if [ -d "$dir/res" ]; then
            # Debian's framework-res.apk is API 29 and lacks android:attr/lStar (API 31)
            for values in "$dir"/res/values*/values*.xml; do
                [ -f "$values" ] && sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' "$values"
            done
            aapt2 compile --dir "$dir/res" -o "$out/flat/$name.flata"
            flats+=(-R "$out/flat/$name.flata")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)"
        fi
    done
    echo "aar.$scope.jars=${jars#:}" >> "$out/classpath.properties"
    all="$all$(echo "$jars" | tr ':' ',')"
done
echo "aar.all.jars=${all#,}" >> "$out/classpath.properties"

aapt2 compile --dir "$base/src/main/res" -o "$out/flat/app.flata"
aapt2 link -o "$base/target/resources.ap_" -I "$framework" \
    --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
    --java "$out/gen" --extra-packages "$packages" "${flats[@]}" -R "$out/flat/app.flata"
find "$out/gen" -name R.java > "$out/r-sources.txt"
javac -nowarn -d "$base/target/classes" @"$out/r-sources.txt"

config=$base/target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/resources.ap_
android_custom_package=com.example.watnient
PROPS
