#!/usr/bin/env bash
# Puts the AndroidX archives that maven-dependency-plugin copied to TARGET/archives on the class
# paths (Maven puts no AAR there), and builds the resource table with aapt: the app's resources
# and the libraries' merged into TARGET/resources.ap_ for Robolectric, plus the libraries' R
# classes. Called by the pom in generate-sources with TARGET, the build directory.
set -euo pipefail
target=$1
basedir=$(cd "$(dirname "$0")/.." && pwd)
work=$target/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work"
mkdir -p "$work/gen" "$work/res" "$target/classes" "$target/test-classes"

# Unzips the classes of each archive of $1 into the class folder $2.
unpack() {
    for archive in "$target/archives/$1"/*; do
        name=$(basename "$archive")
        if [[ $name == *.aar ]]; then
            mkdir -p "$work/aar/$name"
            unzip -qo "$archive" -d "$work/aar/$name"
            for jar in "$work/aar/$name"/classes.jar "$work/aar/$name"/libs/*.jar; do
                if [[ -f $jar ]]; then unzip -qo "$jar" -d "$2"; fi
            done
        else
            unzip -qo "$archive" -d "$2"
        fi
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# aapt v1 reads neither aapt2's short <id name="x"/> nor android:lStar, which API 29's framework
# lacks; the renamed attr keeps the R.styleable field that core reads.
resources=(-S "$basedir/src/main/res")
packages=()
for archive in "$target/archives/main"/*.aar; do
    dir=$work/aar/$(basename "$archive")
    [[ -d $dir/res ]] || continue
    cp -r "$dir/res" "$work/res/$(basename "$archive")"
    resources+=(-S "$work/res/$(basename "$archive")")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
find "$work/res" -name '*.xml' -exec sed -i \
    -e 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' \
    -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +

aapt package -f -m --auto-add-overlay -J "$work/gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M "$basedir/src/main/AndroidManifest.xml" "${resources[@]}" \
    -I "$framework" -F "$target/resources.ap_"

# The app keeps its own R.java, whose ids public.xml pins in the table.
rm "$work/gen/com/bridelor/game/R.java"
javac -nowarn -d "$target/classes" $(find "$work/gen" -name '*.java')
