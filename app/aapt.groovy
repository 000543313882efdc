// Merge app + AAR resources with Debian's aapt (v1), generate R.java for the app and every library package,
// build target/resources.ap_ and tell Robolectric about it (com/android/tools/test_config.properties).
def fw = '/usr/share/android-framework-res/framework-res.apk'   // API 29: the newest android.jar aapt v1 can read
def target = new File(project.build.directory)
def run = { List cmd -> def p = cmd.collect { it.toString() }.execute(); def out = new StringBuffer()
  p.consumeProcessOutput(out, out); if (p.waitFor() != 0) throw new RuntimeException("${cmd[0..1]} failed:\n$out"); out.toString() }

// android attributes known to framework-res (API 29); references to newer ones (e.g. android:lStar, API 31) are
// dropped from the AAR resources, since aapt cannot link them.
def known = (run(['aapt', 'dump', 'resources', fw]) =~ /android:attr\/(\w+)/).collect { it[1] } as Set
def aarRoot = new File(project.basedir, '../aar-deps/target/aars')
def resDirs = [], pkgs = [] as LinkedHashSet, assets = []
def copyRoot = new File(target, 'aar-res'); copyRoot.deleteDir()
aarRoot.listFiles().sort { it.name }.each { aar ->
  def pkg = (new File(aar, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
  pkgs << pkg
  if (new File(aar, 'assets').isDirectory()) assets << new File(aar, 'assets')
  def res = new File(aar, 'res'); if (!res.isDirectory()) return
  def dst = new File(copyRoot, aar.name)
  res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def t = new File(dst, res.toPath().relativize(f.toPath()).toString()); t.parentFile.mkdirs()
    if (!f.name.endsWith('.xml')) { t.bytes = f.bytes; return }
    def s = f.getText('UTF-8')
    if (f.parentFile.name.startsWith('values')) s = s.replaceAll(/<id name="([^"]+)"\s*(\/>|><\/id>)/, '<item type="id" name="$1"/>')  // aapt2-only shorthand
    (s =~ /(?:name="|\s)android:(\w+)(?:"|=)/).collect { it[1] }.unique().findAll { !(it in known) }.each { a ->
      s = s.replaceAll(/\s*<attr name="android:$a"[^>]*\/>/, '').replaceAll(/(?s)\s*<item name="android:$a">.*?<\/item>/, '')
           .replaceAll(/\s+android:$a="[^"]*"/, '')
      log.info("aapt: dropped android:$a (newer than framework-res) from $f")
    }
    t.setText(s, 'UTF-8')
  }
  resDirs << dst
}
def gen = new File(target, 'generated-sources/r'); gen.deleteDir(); gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', "${project.basedir}/src/main/AndroidManifest.xml",
           '-I', fw, '-J', gen, '-F', apk, '-S', "${project.basedir}/src/main/res"]
resDirs.each { cmd += ['-S', it] }
assets.each { cmd += ['-A', it] }
cmd += ['--extra-packages', (pkgs - ['com.drataro.streaming']).join(':')]
def t0 = System.currentTimeMillis()
run(cmd)
log.info("aapt: ${resDirs.size()} AAR res dirs, ${pkgs.size()} R packages, ${System.currentTimeMillis() - t0} ms -> $apk")
project.addCompileSourceRoot(gen.path)

// Robolectric (4.18.1 reads android_merged_manifest, android_resource_apk, android_custom_package)
def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties'); cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${project.basedir}/src/main/AndroidManifest.xml
android_resource_apk=${apk}
android_custom_package=com.drataro.streaming
"""

