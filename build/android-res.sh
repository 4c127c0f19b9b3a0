#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase initialize) after maven-dependency-plugin
# copied the AARs to $TARGET/aar/main (compile+runtime scope) and $TARGET/aar/all (+test).
#
#   android-res.sh <basedir> <target dir> <app package>
#
# 1. unpacks every AAR; classes.jar (+ libs/*.jar) go to target/classes (test-only AARs
#    to target/test-classes) so kotlinc, javac and surefire see them;
# 2. normalises AAR/app resources for Debian's aapt1 (res/navigation -> res/xml,
#    <id name=../> -> <item type="id" ../>, forward "@id/" -> "@+id/");
# 3. merges library manifests into the app manifest (providers, services, permissions);
# 4. runs aapt1 against framework-res.apk -> resources.ap_ + R.txt;
# 5. writes R.java for the app and for every library package with a non-empty R.txt,
#    with ids taken from the app's R.txt (plus an R.navigation alias of R.xml);
# 6. writes com/android/tools/test_config.properties for Robolectric's binary resources.
set -euo pipefail

BASE=$(cd "$1" && pwd)
TARGET=$2
APP_PKG=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

for tool in "$AAPT" unzip perl awk; do
  command -v "$tool" >/dev/null || { echo "android-res.sh: '$tool' not found (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

WORK=$TARGET/android
EXPLODED=$WORK/aar
GEN=$TARGET/generated-sources/r
rm -rf "$WORK" "$GEN"
mkdir -p "$EXPLODED" "$GEN" "$WORK/aapt-r" "$TARGET/classes" "$TARGET/test-classes"

# ---- 1. unpack AARs ------------------------------------------------------------------
declare -a LIBS=()
for aar in "$TARGET"/aar/all/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$EXPLODED/$name
  unzip -q -o "$aar" -d "$dir"
  if [ -e "$TARGET/aar/main/$name.aar" ]; then dest=$TARGET/classes; else dest=$TARGET/test-classes; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qq -o "$jar" -d "$dest"
  done
  LIBS+=("$dir")
done
rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"

# ---- 2. resources: app copy + library fix-ups ------------------------------------------
APPRES=$WORK/app-res
mkdir -p "$APPRES"
[ -d "$BASE/src/main/res" ] && cp -r "$BASE/src/main/res/." "$APPRES/"
NAVS=""
for navdir in "$APPRES"/navigation*; do          # aapt1 has no 'navigation' type
  [ -d "$navdir" ] || continue
  xmldir=$APPRES/xml${navdir#"$APPRES"/navigation}
  mkdir -p "$xmldir"
  for f in "$navdir"/*.xml; do
    n=$(basename "$f" .xml)
    [ -e "$xmldir/$n.xml" ] && { echo "android-res.sh: navigation/$n.xml clashes with xml/$n.xml" >&2; exit 1; }
    mv "$f" "$xmldir/"
    NAVS="$NAVS $n"
  done
  rmdir "$navdir"
done
# @navigation/x -> @xml/x everywhere in app resources
{ grep -rl '@navigation/' "$APPRES" 2>/dev/null || true; } | xargs -r sed -i 's#@navigation/#@xml/#g'

RESDIRS=("$APPRES")
for d in "${LIBS[@]}"; do [ -d "$d/res" ] && RESDIRS+=("$d/res"); done
for d in "${RESDIRS[@]}"; do
  # <id name="x"/> (aapt2 shorthand) -> <item type="id" name="x"/>
  # <attr format=".." name="android:x"/> inside declare-styleable: aapt1 says "already defined";
  # <dimen>30%</dimen>: aapt1 wants fractions as <item type="dimen" format="fraction">
  find "$d" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s#<id\s+name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
    s#<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>#<attr name="$1"/>#g;
    s#<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>#<attr name="$1"/>#g;
    s#<dimen\s+name="([^"]+)"\s*>\s*(-?[0-9.]+%p?)\s*</dimen>#<item name="$1" type="dimen" format="fraction">$2</item>#g'
  # aapt1 resolves @id/ only after its @+id/ was seen: make every id reference declaring
  find "$d" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
done

# library res order: a library's R.txt includes its dependencies' symbols, so sorting by
# R.txt size puts dependents before dependencies (aapt1: first -S wins on duplicates)
ORDERED=()
while read -r _ d; do ORDERED+=("$d"); done < <(
  for d in "${LIBS[@]}"; do
    [ -d "$d/res" ] || continue
    n=0; [ -f "$d/R.txt" ] && n=$(wc -l < "$d/R.txt")
    echo "$n $d/res"
  done | sort -k1,1nr -k2)

# ---- 3. manifest merge -----------------------------------------------------------------
MERGED=$WORK/AndroidManifest.xml
APP_PKG="$APP_PKG" perl -e '
  use strict; my $pkg = $ENV{APP_PKG};
  sub slurp { local $/; open my $f, "<", $_[0] or die "$_[0]: $!"; my $s = <$f>; close $f; $s }
  my $app = slurp(shift @ARGV);
  my (%perm, $perms, $comps) = ((), "", "");
  $perm{$1} = 1 while $app =~ /<uses-permission[^>]*android:name="([^"]+)"/g;
  for my $m (@ARGV) {
    my $s = slurp($m);
    $s =~ s/<!--.*?-->//gs;
    $s =~ s/\$\{applicationId\}/$pkg/g;
    $s =~ s/\s+tools:[\w-]+="[^"]*"//g;
    while ($s =~ /(<uses-permission\b[^>]*?\/>)/gs) {
      my $e = $1; my ($n) = $e =~ /android:name="([^"]+)"/;
      next if $perm{$n}++; $perms .= "    $e\n";
    }
    if (my ($attrs, $body) = $s =~ /<application\b([^>]*)>(.*?)<\/application>/s) {
      $comps .= "$body\n" if $attrs !~ /\/\s*$/ && $body =~ /\S/;
    }
  }
  $app =~ s/(\n\s*<application\b)/\n$perms$1/ if $perms;
  $app =~ s/(<\/application>)/$comps$1/;
  print $app;
' "$BASE/src/main/AndroidManifest.xml" $(for d in "${LIBS[@]}"; do echo "$d/AndroidManifest.xml"; done) > "$MERGED"

# ---- 4. aapt1 --------------------------------------------------------------------------
# (aapt1 writes --output-text-symbols only together with -J; that R.java is not used)
ARGS=(package -f --auto-add-overlay -M "$MERGED" -I "$FRAMEWORK_RES" -F "$WORK/resources.ap_"
      -J "$WORK/aapt-r" --output-text-symbols "$WORK")
ARGS+=(-S "$APPRES")
for d in "${ORDERED[@]}"; do ARGS+=(-S "$d"); done
[ -d "$BASE/src/main/assets" ] && ARGS+=(-A "$BASE/src/main/assets")
"$AAPT" "${ARGS[@]}"

# ---- 5. R.java -------------------------------------------------------------------------
# gen_r <package> <symbols to emit (R.txt)> <final|nonfinal>
gen_r() {
  local pkg=$1 wanted=$2 mod=$3 out
  out=$GEN/$(echo "$pkg" | tr . /)/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" -v mod="$mod" -v navs="$NAVS" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; next }
    {
      k = $2 " " $3
      if (!(k in val)) { if (nm++ < 3) ex = ex " " $2 "/" $3; next }   # symbol of an older dependency version
      if (!($2 in seen)) { seen[$2] = 1; order[++nc] = $2 }
      body[$2] = body[$2] sprintf("    public static %s%s %s = %s;\n", mod == "final" ? "final " : "", $1, $3, val[k])
    }
    END {
      print "/* generated by build/android-res.sh from aapt R.txt */"
      print "package " pkg ";\n\npublic final class R {"
      for (i = 1; i <= nc; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
      n = split(navs, nv, " ")
      if (n > 0) {
        print "  public static final class navigation {"
        for (i = 1; i <= n; i++) printf "    public static %sint %s = %s;\n", mod == "final" ? "final " : "", nv[i], val["xml " nv[i]]
        print "  }"
      }
      print "}"
      if (nm) printf "android-res.sh: R for %s: %d symbols from its R.txt not in this resource set (e.g.%s), left out\n", pkg, nm, ex > "/dev/stderr"
    }' "$WORK/R.txt" "$wanted" > "$out"
}
gen_r "$APP_PKG" "$WORK/R.txt" final
for d in "${LIBS[@]}"; do
  [ -s "$d/R.txt" ] || continue
  lp=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$lp" ] && [ "$lp" != "$APP_PKG" ] && NAVS="" gen_r "$lp" "$d/R.txt" nonfinal
done

# ---- 6. Robolectric build-system properties ---------------------------------------------
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MERGED
android_resource_apk=$WORK/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-res.sh: ${#LIBS[@]} AARs, $(wc -l < "$WORK/R.txt") resource symbols, $(find "$GEN" -name R.java | wc -l) R classes"
