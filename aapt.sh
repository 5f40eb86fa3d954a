#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars: their classes go to target/classes, their
# resources are packed with the app's by aapt into target/resources.ap_, which Robolectric reads.
set -e
cd target
mkdir -p classes gen
res=(-S ../src/main/res)
packages=
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../$aar")
    [ -f "$dir/classes.jar" ] && (cd classes && jar xf "../$dir/classes.jar")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J gen --extra-packages "${packages#:}"
# The app's own R.java is the committed one.
rm gen/com/torvalia/eurogogo/queue/R.java
javac -d classes $(find gen -name R.java)
