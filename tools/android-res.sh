#!/bin/sh
# Run by Maven at generate-sources. Needs: apt-get install aapt android-framework-res
set -e
cd "$(dirname "$0")/.."
T=$PWD/target; A=$T/aar        # maven-dependency-plugin copied the AARs to target/aar/<groupId>.<artifactId>.aar
mkdir -p "$T/classes" "$T/generated-sources/r"
S=""; P=""
for f in "$A"/*.aar; do
  d=${f%.aar}; rm -rf "$d"
  unzip -qo "$f" -d "$d" classes.jar 'res/*' AndroidManifest.xml R.txt 2>/dev/null || true
  # classes -> target/classes, which Maven puts on the compile and test class paths
  if [ -f "$d/classes.jar" ]; then (cd "$T/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*' || [ $? = 11 ]); fi
  # library R classes: one per AAR package that has resources (R.txt not empty)
  if [ -s "$d/R.txt" ]; then P="$P $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"; fi
done
# resource dirs: app first (wins), then design before appcompat-v7, then the rest
for f in "$A"/com.android.support.design.aar "$A"/com.android.support.appcompat-v7.aar "$A"/*.aar; do
  d=${f%.aar}
  case "$S " in *" $d/res "*) continue;; esac
  if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
done
P=$(echo $P | tr ' ' '\n' | sort -u | paste -sd: -)
# the manifest's SERVER2 takes the backend stand-in's address (Maven property server.url)
mkdir -p "$T/manifest"
sed "s#\${YPW_SERVER2_VALUE}#${SERVER_URL:-http://127.0.0.1:18080/}#" src/main/AndroidManifest.xml > "$T/manifest/AndroidManifest.xml"
# assets: src/main/assets plus databases/database.db made from src/main/db/database.sql (GameDatabaseHelper's version)
rm -rf "$T/assets"; mkdir -p "$T/assets/databases"
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$T/assets/"; fi
V=$(sed -n 's/.*DATABASE_VERSION = \([0-9]*\);.*/\1/p' src/main/java/unnamed/GameDatabaseHelper.java)
python3 -c "import sqlite3,sys; c=sqlite3.connect(sys.argv[1]); c.executescript(open(sys.argv[2]).read()); c.execute('PRAGMA user_version=%d' % int(sys.argv[3])); c.commit()" \
  "$T/assets/databases/database.db" src/main/db/database.sql "$V"
AS="-A $T/assets"
aapt package -f -m --auto-add-overlay -M "$T/manifest/AndroidManifest.xml" -S src/main/res $S $AS \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$P"
