#!/usr/bin/env bash
# Called by pom.xml (generate-sources): $1 = project folder, $2 = password of the test key store.
# Maven puts no AAR on a class path: unpack each androidx AAR that it resolved, put its classes
# into target/classes (test scope: target/test-classes), then build the resource table
# (target/resources.ap_) and an R class for each library package with Debian's aapt.
# Last, the key store and the hosts file that point the update server's names at this machine.
set -euo pipefail
cd "$1"
ziel=target
rm -rf "$ziel/aar" "$ziel/generated-sources/r"
mkdir -p "$ziel/aar" "$ziel/classes" "$ziel/test-classes/com/android/tools" "$ziel/generated-sources/r"
ordner=(-S src/main/res)
pakete=()

entpacke() { # $1 = AAR, $2 = class folder
    local dir
    dir="$PWD/$ziel/aar/$(basename "$1" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$1")
    [ -f "$dir/classes.jar" ] && (cd "$2" && jar xf "$dir/classes.jar")
    [ "$2" = "$ziel/classes" ] || return 0   # test-scope AARs bring classes only
    if [ -d "$dir/res" ]; then
        # aapt 1 knows no <id name=".."/> of aapt2
        { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        ordner+=(-S "$dir/res")
    fi
    [ -f "$dir/R.txt" ] && pakete+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    return 0
}

haupt=$(tr ':' '\n' < "$ziel/aar-main.txt" | grep '\.aar$' || true)
for f in $haupt; do entpacke "$f" "$ziel/classes"; done
for f in $(tr ':' '\n' < "$ziel/aar-test.txt" | grep '\.aar$' || true); do
    grep -qxF "$f" <<< "$haupt" || entpacke "$f" "$ziel/test-classes"
done

extra=$(IFS=:; echo "${pakete[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${ordner[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$ziel/resources.ap_" \
    -J "$ziel/generated-sources/r" --custom-package "${pakete[0]}" --extra-packages "$extra"

cat > "$ziel/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$ziel/resources.ap_
EOF

namen="downloads.tafelapp.example app.heimplaner.example app.kalender-kiosk.example"
echo "127.0.0.1 $namen" > "$ziel/hosts"
rm -f "$ziel/update-server.p12"
keytool -genkeypair -keyalg EC -groupname secp256r1 -validity 3650 -alias server \
    -dname CN=torberix-update-test -ext "SAN=$(echo "dns:$namen" | sed 's/ /,dns:/g')" \
    -storetype PKCS12 -keystore "$ziel/update-server.p12" -storepass "$2" -keypass "$2" 2> /dev/null
