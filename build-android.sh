#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources, after maven-dependency-plugin has copied every AAR
# of the tree to target/aar/main.
#  1. unpacks each AAR and unzips its classes.jar (+ libs/*.jar) into target/classes: Maven puts no
#     AAR on a class path.
#  2. merges the app manifest with each AAR's <uses-permission> and <application> children into
#     target/AndroidManifest.xml (android-job and SoLoader read their own entries at run time).
#  3. runs aapt once over src/main/res + every AAR's res/, linked against framework-res.apk:
#     R.java for the app, the SDK and every AAR package whose classes use an R ->
#     target/generated-sources/r; compiled resources and assets -> target/resources.ap_.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

mkdir -p $T/classes
res=(); pkgs=(com.ellavio.sdk)
for aar in $T/aar/main/*.aar; do
  d="${aar%.aar}"
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -x 'META-INF/*' -d $T/classes 2>/dev/null || [ $? -eq 11 ]  # 11: held only META-INF
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -s "$d/R.txt" ] && unzip -p "$d/classes.jar" | grep -aF "${pkg//.//}/R\$" >/dev/null; then
    pkgs+=("$pkg")
  fi
done
# AARs that only tests use (Robolectric's androidx.test parts): their classes go to target/test-classes
mkdir -p $T/test-classes
for aar in $T/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] && continue
  unzip -p "$aar" classes.jar > $T/aar/test/classes.jar
  unzip -q -o $T/aar/test/classes.jar -x 'META-INF/*' -d $T/test-classes 2>/dev/null || [ $? -eq 11 ]
done
rm -f $T/aar/test/classes.jar
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

perl -0777 -e '
  sub slurp { local $/; open my $h, "<", $_[0] or die "$_[0]: $!"; <$h> }
  my $app = slurp(shift @ARGV); my ($appPkg) = $app =~ /package="([^"]+)"/;
  my ($perms, $parts) = ("", "");
  for my $f (@ARGV) {
    my $m = slurp($f); my ($pkg) = $m =~ /package="([^"]+)"/;
    $m =~ s/<!--.*?-->//gs; $m =~ s/\s+tools:[\w-]+="[^"]*"//g;
    $m =~ s/(android:name=")\./$1$pkg./g; $m =~ s/\$\{applicationId\}/$appPkg/g;
    $perms .= "    $&\n" while $m =~ /<uses-permission\b[^>]*\/>/g;
    $parts .= "$1\n" if $m =~ /<application\b[^>]*(?<!\/)>(.*?)<\/application>/s;
  }
  $app =~ s/(\s*<application\b)/\n$perms$1/; $app =~ s/(<\/application>)/$parts  $1/;
  print $app;
' src/main/AndroidManifest.xml $T/aar/main/*/AndroidManifest.xml > $T/AndroidManifest.xml

rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay \
  -M $T/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$FW" -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$extra"
# aapt also writes Manifest.java for the custom <permission>; the app's own Manifest class holds the same
rm -f $T/generated-sources/r/com/galnotia/prumobile/Manifest.java
