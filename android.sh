#!/usr/bin/env bash
# Run by Maven before compiling: fetches the AndroidX .aar packages and unpacks their classes where
# kotlinc and surefire see them, makes the R classes and the resource package (with src/main/assets)
# with Debian's aapt, and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
T=$PWD/target
c=1.7.6 l=2.8.7
main="androidx.activity:activity:1.9.3 androidx.activity:activity-compose:1.9.3 androidx.annotation:annotation-experimental:1.4.1
 androidx.arch.core:core-runtime:2.2.0 androidx.compose.animation:animation-android:$c androidx.compose.animation:animation-core-android:$c
 androidx.compose.foundation:foundation-android:$c androidx.compose.foundation:foundation-layout-android:$c
 androidx.compose.material:material-icons-core-android:$c androidx.compose.material:material-ripple-android:$c
 androidx.compose.material3:material3-android:1.3.1 androidx.compose.runtime:runtime-android:$c androidx.compose.runtime:runtime-saveable-android:$c
 androidx.compose.ui:ui-android:$c androidx.compose.ui:ui-geometry-android:$c androidx.compose.ui:ui-graphics-android:$c
 androidx.compose.ui:ui-text-android:$c androidx.compose.ui:ui-unit-android:$c androidx.compose.ui:ui-util-android:$c
 androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.1 androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0
 androidx.graphics:graphics-path:1.0.1 androidx.lifecycle:lifecycle-livedata-core:$l androidx.lifecycle:lifecycle-process:$l
 androidx.lifecycle:lifecycle-runtime-android:$l androidx.lifecycle:lifecycle-runtime-compose-android:$l
 androidx.lifecycle:lifecycle-viewmodel-android:$l androidx.lifecycle:lifecycle-viewmodel-savedstate:$l
 androidx.savedstate:savedstate:1.2.1 androidx.tracing:tracing:1.2.0"
test="androidx.compose.ui:ui-test-android:$c androidx.compose.ui:ui-test-junit4-android:$c androidx.test:core:1.7.0 androidx.test:monitor:1.8.0
 androidx.test:runner:1.7.0 androidx.test.ext:junit:1.3.0 androidx.test.espresso:espresso-core:3.7.0 androidx.test.espresso:espresso-idling-resource:3.7.0"
# Maven can't resolve the AndroidX graph transitively, so each package is copied alone by dependency:copy.
for set in main test; do
    items=$(for a in ${!set}; do IFS=: read -r g n v <<<"$a"; echo "<artifactItem><groupId>$g</groupId><artifactId>$n</artifactId><version>$v</version><type>aar</type></artifactItem>"; done)
    mkdir -p "$T/aar/$set"
    echo "<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>$set</artifactId><version>1</version><build><plugins><plugin>
<artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><outputDirectory>$T/aar/$set</outputDirectory>
<artifactItems>$items</artifactItems></configuration></plugin></plugins></build></project>" > "$T/aar/$set/pom.xml"
    mvn -B -q -f "$T/aar/$set/pom.xml" dependency:copy
done
rm -rf "$T/aar-x" "$T/gen"
mkdir -p "$T/aar-x" "$T/gen" "$T/classes/com/android/tools" "$T/test-classes"
res=() pkgs=()
for aar in "$T"/aar/*/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    out=$T/classes; [[ $aar == */test/* ]] && out=$T/test-classes
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
        if [ -d "$d/res" ]; then
            # aapt1 knows neither aapt2's <id name=".."/> shorthand nor API 31's android:lStar.
            find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
            res+=(-S "$d/res")
        fi
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen" -F "$T/app-res.apk" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name '*.java')
cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app-res.apk
android_custom_package=com.app.media
EOF
