#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (run by pom.xml in generate-sources):
# unpack the library aars (classes into the build's classes, res for aapt), compile all resources
# with Debian's aapt v1 into target/app.ap_ and R.java, and tell Robolectric where they are.
# Usage: bash build/resources.sh LOCAL_MAVEN_REPO BUILD_DIR
set -euo pipefail
cd "$(dirname "$0")/.."
repo=$1
t=$2
fw=/usr/share/android-framework-res/framework-res.apk
all=$repo/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

# 1. Library aars: classes.jar and libs/*.jar into classes (test-only aars into test-classes).
rm -rf "$t/aar"
res_dirs=() packages=()
for aar in "$t"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    out=$t/classes
    [ -e "$t/aars/main/$name.aar" ] || out=$t/test-classes
    d=$t/aar/$name
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ "$out" = "$t/classes" ] && [ -s "$d/R.txt" ]; then
        packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")")
        if [ -d "$d/res" ]; then
            # aapt2-only syntax rewritten to aapt v1 syntax, meaning unchanged.
            export MACROS=$(cat "$d"/res/values*/*.xml | perl -0ne 'print "$1=$2\n" while /<macro name="([^"]+)">\s*([^<]*?)\s*<\/macro>/g')
            export PERCENT=$(cat "$d"/res/values*/*.xml | perl -0ne 'print "$1\n" while /<dimen name="([^"]+)">-?[\d.]+%<\/dimen>/g')
            find "$d/res" -name '*.xml' -exec perl -0pi -e '
                BEGIN { %m = map { split /=/, $_, 2 } split /\n/, $ENV{MACROS}; %f = map { $_ => 1 } split /\n/, $ENV{PERCENT} }
                s/<macro name="[^"]+">[^<]*<\/macro>\s*//g;
                s/\@macro\/([\w.]+)/$m{$1}/g;
                s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
                s/<attr format="[^"]*" (name="android:[^"]+")/<attr $1/g;
                s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
                s/<dimen( name="[^"]+"[^>]*>-?[\d.]+%)<\/dimen>/<fraction$1<\/fraction>/g;
                s/\@dimen\/([\w.]+)/$f{$1} ? "\@fraction\/$1" : "\@dimen\/$1"/ge;
                s/\@id\//\@+id\//g if $ARGV =~ m{/layout[^/]*/};
            ' {} +
            if [ "$name" = "${name#material-}" ]; then res_dirs+=("$d/res"); else res_dirs=("$d/res" "${res_dirs[@]}"); fi
        fi
    fi
done
# 2. Framework ids that android-all has and the API-29 framework-res.apk lacks, with their real
#    values, as a small "android" package given to aapt beside it.
x=$t/android-extra
rm -rf "$x" && mkdir -p "$x/res/values"
aapt dump resources "$fw" | perl -ne 'print "$1/$2\n" if /spec resource 0x\w+ android:(\w+)\/(\S+):/' | sort -u > "$x/known.txt"
{
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    for type in attr color dimen id integer bool string; do
        javap -constants -cp "$all" "android.R\$$type" | perl -ne '
            print "$1 $2\n" if /public static final int (\w+) = (-?\d+);/' | while read -r n v; do
            grep -qx "$type/$n" "$x/known.txt" && continue
            id=$(printf '0x%08x' "$v")
            case $type in
                attr) echo "<attr name=\"$n\"/>" ;;
                color) echo "<color name=\"$n\">#ff000000</color>" ;;
                dimen) echo "<dimen name=\"$n\">0dp</dimen>" ;;
                id) echo "<item type=\"id\" name=\"$n\"/>" ;;
                integer) echo "<integer name=\"$n\">0</integer>" ;;
                bool) echo "<bool name=\"$n\">false</bool>" ;;
                string) echo "<string name=\"$n\">$n</string>" ;;
            esac
            echo "<public type=\"$type\" name=\"$n\" id=\"$id\"/>"
        done
    done
    echo '</resources>'
} > "$x/res/values/values.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$x/AndroidManifest.xml"
aapt package -f -x -M "$x/AndroidManifest.xml" -S "$x/res" -F "$x/android-extra.apk"

# 3. The app's res with every library's res, R for the app and each library package.
s_args=()
for d in "${res_dirs[@]}"; do s_args+=(-S "$d"); done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx com.talberex.qgbftoy | sort -u | paste -sd:)
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${s_args[@]}" \
    -I "$fw" -I "$x/android-extra.apk" \
    -J "$t/generated-sources/r" --custom-package com.talberex.qgbftoy --extra-packages "$extra" \
    -F "$t/app.ap_" > "$t/aapt.log" 2>&1 || { grep -v ResourceType "$t/aapt.log" >&2; exit 1; }

# 4. Where Robolectric finds them.
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.talberex.qgbftoy
EOF
