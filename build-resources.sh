#!/usr/bin/env bash
# Packages src/main/res into target/resources.ap_ with Debian's aapt, giving every resource the id
# that src/main/java/com/mirabex/tunekast3/R.java names for it.
# 1. aapt -J lists the resources that exist; 2. values/public.xml (and values/ids.xml for ids) pin
# R.java's ids for exactly those, in a copy of res/; 3. aapt packages the copy.
set -euo pipefail
cd "$(dirname "$0")"
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
rjava=src/main/java/com/mirabex/tunekast3/R.java
out=target/aapt
rm -rf "$out" && mkdir -p "$out/first" "$out/check"
cp -r src/main/res "$out/res"

aapt package -f -m -J "$out/first" -M src/main/AndroidManifest.xml -S "$out/res" -I "$framework"

# type name pairs that aapt made
awk '/public static final class/ {t=$5} /public static final int [A-Za-z_0-9]+=/ {
       sub(/=.*/, "", $5); if (t != "styleable") print t, $5 }' \
  "$out/first/com/mirabex/tunekast3/R.java" | sort > "$out/made.txt"
# type name id from R.java
awk '/public static final class/ {t=$5} /public static final int [A-Za-z_0-9]+ = [0-9]+;/ {
       v=$7; sub(/;/, "", v); if (t != "styleable") print t, $5, v }' "$rjava" | sort > "$out/known.txt"

missing=$(join -v1 "$out/made.txt" <(cut -d' ' -f1,2 "$out/known.txt" | sort) || true)
if [ -n "$missing" ]; then
  echo "Resources that R.java does not name:" >&2
  echo "$missing" >&2
  exit 1
fi

{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk 'NR==FNR {made[$1" "$2]=1; next} ($1" "$2) in made {printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $2, $3}' \
    "$out/made.txt" "$out/known.txt"
  echo '</resources>'
} > "$out/res/values/public.xml"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk '$1 == "id" {printf "  <item type=\"id\" name=\"%s\"/>\n", $2}' "$out/made.txt"
  echo '</resources>'
} > "$out/res/values/ids.xml"

aapt package -f -m -J "$out/check" -M src/main/AndroidManifest.xml -S "$out/res" -A src/main/assets -I "$framework" \
  -F target/resources.ap_

# every id aapt gave must be R.java's
awk '/public static final class/ {t=$5} /public static final int [A-Za-z_0-9]+=0x/ {
       split($5, kv, "="); printf "%s %s %d\n", t, kv[1], hex(kv[2]) }
     function hex(h,   i, c, n) { n = 0; h = tolower(substr(h, 3, 8));
       for (i = 1; i <= length(h); i++) { c = index("0123456789abcdef", substr(h, i, 1)) - 1; n = n * 16 + c }
       return n }' "$out/check/com/mirabex/tunekast3/R.java" | sed 's/;$//' | sort > "$out/given.txt"
wrong=$(comm -23 "$out/given.txt" "$out/known.txt" || true)
if [ -n "$wrong" ]; then
  echo "aapt gave ids other than R.java's:" >&2
  echo "$wrong" >&2
  exit 1
fi
