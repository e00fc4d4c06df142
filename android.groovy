// Run by gmavenplus-plugin at generate-sources (bindings: project, session, log). No Android SDK, no Gradle.
// 1. Resolves ${android.dependencies} like Gradle: highest version wins (hard ranges [x] are no conflict),
//    POM <dependencyManagement> acts as constraint, AAR or JAR chosen by the POM's <packaging> (many
//    Android POMs omit <type>aar</type>, so plain Maven looks for a .jar that does not exist).
// 2. Unpacks every AAR (also those Maven resolved itself, e.g. androidx.test:monitor) and puts its
//    classes.jar and libs/*.jar on the compile/test class path.
// 3. Compiles app + AAR res with Debian's aapt (API 29) into target/resources.ap_, R for the app and,
//    from each AAR's R.txt, an R for each AAR package.
// 4. Writes com/android/tools/test_config.properties so that Robolectric loads that apk and the manifest.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion as CV
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.*

def target = new File(project.build.directory)
def FW = '/usr/share/android-framework-res/framework-res.apk'
def ga = { x -> "${x.groupId}:${x.artifactId}".toString() }
def run = { List cmd ->   // aapt warns on every lookup that spans the two "android" packages: drop those lines
  def p = cmd.execute(null, project.basedir); def out = new StringBuffer(); p.consumeProcessOutput(out, out)
  int rc = p.waitFor(); out.eachLine { if (!(it =~ /ResourceType W|Package not found for resource #01/)) println it }
  if (rc != 0) throw new IllegalStateException("failed ($rc): ${cmd.join(' ')}") }

// --- 1. resolution
def sys = session.container.lookup(RepositorySystem)
def rs = session.repositorySession, repos = project.remoteProjectRepositories
def art = { String g, String a, String ext, String v -> new DefaultArtifact(g, a, ext, v) }
def request = { String k, String ext, String v -> def (g, a) = k.split(':'); new ArtifactRequest(art(g, a, ext, v), repos, null) }
def desc = [:].withDefault { String k -> def (g, a, v) = k.split(':'); sys.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(art(g, a, 'pom', v), repos, null)) }
def isRange = { String v -> v ==~ /[\[(].*/ }
def concrete = { x -> isRange(x.version) ? sys.resolveVersionRange(rs, new VersionRangeRequest(x, repos, null)).highestVersion.toString() : x.version }
def want = [:], higher = { String k, String v -> !want[k] || new CV(want[k]) < new CV(v) }
def roots = project.properties['android.dependencies'].trim().split(/\s+/).collect { def (g, a, v) = it.split(':'); want["$g:$a".toString()] = v; "$g:$a".toString() }
def reached, resolved
while (true) {
  for (boolean changed = true; changed; ) {   // until no GA needs a higher version
    changed = false; reached = [] as LinkedHashSet; def cons = [:]; def queue = new ArrayDeque(roots)
    while (queue) {
      def k = queue.poll(); if (!reached.add(k)) continue
      def d = desc["$k:${want[k]}".toString()]
      d.managedDependencies*.artifact.findAll { !isRange(it.version) }.each { x ->
        if (!cons[ga(x)] || new CV(cons[ga(x)]) < new CV(x.version)) cons[ga(x)] = x.version }
      d.dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime'] }.each { dep ->
        def v = concrete(dep.artifact), dk = ga(dep.artifact)
        if (higher(dk, v)) { want[dk] = v; changed = true }
        queue << dk }
    }
    reached.each { k -> if (cons[k] && higher(k, cons[k])) { want[k] = cons[k]; changed = true } }
  }
  resolved = sys.resolveArtifacts(rs, reached.collect { k ->
    def m = sys.resolveArtifact(rs, request(k, 'pom', want[k])).artifact.file.text =~ /<packaging>\s*(\w+)\s*<\/packaging>/
    def ext = m.find() ? m.group(1) : 'jar'
    ext == 'pom' ? null : request(k, ext == 'aar' ? 'aar' : 'jar', want[k])
  }.findAll())*.artifact
  // Kotlin-multiplatform root JAR without classes whose POM lacks its -jvm variant (androidx.annotation 1.6.0)
  def kmp = resolved.findAll { it.extension == 'jar' && !reached.contains(ga(it) + '-jvm') && new ZipFile(it.file).withCloseable { z ->
    z.getEntry('META-INF/kotlin-project-structure-metadata.json') && !z.entries().any { it.name.endsWith('.class') } } }
  if (!kmp) break
  kmp.each { want[ga(it) + '-jvm'] = it.version; roots << ga(it) + '-jvm' }
}
log.info("android.dependencies: ${resolved.size()} artifacts: " + resolved.collect { "${it.artifactId}:${it.version}" }.join(' '))

// --- 2. unpack AARs; class path = Maven's own artifacts (minus GAs resolved above) + ours
def handler = new DefaultArtifactHandler('jar'); handler.addedToClasspath = true
def cp = [] as LinkedHashSet, res = ["${project.basedir}/src/main/res".toString()], symbols = [:].withDefault { [] }
def addJar = { g, a, v, scope, File f, cl = null ->
  def x = new org.apache.maven.artifact.DefaultArtifact(g, a, v, scope, 'jar', cl, handler); x.file = f; cp << x }
def aapt1 = { File dir ->   // AAR res is made for aapt2: rewrite the aapt2-only constructs aapt(1) rejects
  def xmls = []; dir.eachFileRecurse { if (it.name.endsWith('.xml')) xmls << it }
  def macros = [:]          // <macro name="n">v</macro>: aapt2 inlines @macro/n
  xmls.findAll { it.parentFile.name.startsWith('values') }.each { f ->
    def t = f.getText('UTF-8'), t0 = t
    t = t.replaceAll(/<macro name="([^"]+)">([^<]*)<\/macro>/) { all, n, v -> macros[n] = v.trim(); '' }
    t = t.replaceAll(/<id name=("[^"]+")\s*\/>/, '<item type="id" name=$1/>')             // <id name=".."/>
    t = t.replaceAll(/<attr format="[^"]*" (name="android:[^"]+")/, '<attr $1')           // re-typed android: attr
    t = t.replaceAll(/<dimen (name="[^"]+")>\s*([-\d.]+%p?)\s*<\/dimen>/, '<item $1 type="dimen" format="fraction">$2</item>')
    if (t != t0) f.write(t, 'UTF-8') }
  if (macros) xmls.each { f ->
    def t = f.getText('UTF-8'), t0 = t
    while (t.contains('@macro/')) t = t.replaceAll(/@macro\/(\w+)/) { all, n -> macros[n] }
    if (t != t0) f.write(t, 'UTF-8') }
}
def unpack = { g, a, v, File file, scope ->
  def dir = new File(target, "aar/${g}_${a}-${v}")
  if (!dir.exists()) {
    new ZipFile(file).withCloseable { z -> z.entries().findAll { !it.directory }.each { e ->
      def f = new File(dir, e.name); f.parentFile.mkdirs(); z.getInputStream(e).withCloseable { f.bytes = it.bytes } } }
    if (new File(dir, 'res').isDirectory()) aapt1(new File(dir, 'res'))
  }
  def classes = new File(dir, 'classes.jar')
  if (classes.exists()) addJar(g, a, v, scope, classes)
  new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { addJar(g, a, v, scope, it, it.name - '.jar') }
  if (new File(dir, 'res').isDirectory()) res << "${dir}/res".toString()
  def m = new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/
  if (m.find() && classes.exists()) symbols[m.group(1)] << new File(dir, 'R.txt')
}
resolved.each { a -> a.extension == 'aar' ? unpack(a.groupId, a.artifactId, a.version, a.file, 'compile')
                                        : addJar(a.groupId, a.artifactId, a.version, 'compile', a.file) }
project.artifacts.each { a ->   // robolectric, junit, android-all, ...
  if (reached.contains(ga(a))) return
  if (a.type == 'aar') unpack(a.groupId, a.artifactId, a.version, a.file, a.scope) else cp << a }
project.setResolvedArtifacts(cp)

// --- 3. aapt. Debian's framework-res.apk is API 29: give aapt the public android resources added since
// (android:lStar, @android:color/system_accent1_600, ...) with their real ids, read from android.R of
// android-all, as a second "android" package.
def known = (['aapt', 'dump', 'resources', FW].execute().text =~ /spec resource 0x\w+ android:(\w+\/[\w.]+):/).collect { it[1] } as Set
def androidR = new URLClassLoader([project.artifacts.find { it.artifactId == 'android-all' }.file.toURI().toURL()] as URL[], (ClassLoader) null)
def values = [attr: '<attr name="%s"/>', color: '<color name="%s">#0000</color>', dimen: '<dimen name="%s">0dp</dimen>',
    string: '<string name="%s"/>', integer: '<integer name="%s">0</integer>', bool: '<bool name="%s">false</bool>',
    id: '<item type="id" name="%s"/>', drawable: '<drawable name="%s">#0000</drawable>', style: '<style name="%s"/>']
def extra = new File(target, 'android-extra'); new File(extra, 'res/values').mkdirs()
new File(extra, 'AndroidManifest.xml').text = '<manifest package="android"/>'
new File(extra, 'res/values/public.xml').text = '<resources>\n' + values.collectMany { type, xml ->
  androidR.loadClass("android.R\$${type}").fields.collect { [type == 'style' ? it.name.replace('_', '.') : it.name, it.getInt(null)] }
    .findAll { n, id -> (id >>> 24) == 1 && (id >> 16 & 0xff) < 0x7f && !known.contains("$type/$n".toString()) }
    .collect { n, id -> String.format(xml, n) + "<public type=\"$type\" name=\"$n\" id=\"${String.format('0x%08x', id)}\"/>" } }.join('\n') + '\n</resources>\n'
run(['aapt', 'package', '-f', '-x', '-M', "$extra/AndroidManifest.xml", '-S', "$extra/res", '-F', "${extra}.apk"])
// aapt(1) rejects a forward @id/x reference: declare every @+id in a lowest-priority overlay
def allIds = [] as TreeSet
res.each { new File(it).eachFileRecurse { f -> if (f.name.endsWith('.xml')) (f.getText('UTF-8') =~ /@\+id\/(\w+)/).each { allIds << it[1] } } }
new File(target, 'aapt-ids/values').mkdirs()
new File(target, 'aapt-ids/values/ids.xml').text = '<resources>\n' + allIds.collect { "<item type=\"id\" name=\"$it\"/>" }.join('\n') + '\n</resources>\n'
res << "$target/aapt-ids".toString()
// The app's fonts (assets/fonts/Lato-*.ttf) are copies of the machine's DejaVu fonts under the names it asks for
def assets = new File(target, 'assets'), dejavu = '/usr/share/fonts/truetype/dejavu/DejaVuSans'
new File(assets, 'fonts').mkdirs()
['Light': '-ExtraLight', 'Regular': '', 'Bold': '-Bold', 'Black': '-Bold', 'Italic': '-Oblique', 'BoldItalic': '-BoldOblique'].each { n, f ->
  new File(assets, "fonts/Lato-${n}.ttf").bytes = new File("${dejavu}${f}.ttf").bytes }
def rDir = new File(target, 'generated-sources/r'); rDir.deleteDir(); rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '-M', 'src/main/AndroidManifest.xml',
     '-I', FW, '-I', "${extra}.apk", '-J', rDir.path, '-F', apk.path, '--output-text-symbols', target.path] + res.collectMany { ['-S', it] } +
    ['-A', assets.path])
new File(rDir, project.properties['android.package'].replace('.', '/') + '/Manifest.java').delete()   // the app keeps its own Manifest
def ids = [:], appR = new File(target, 'R.txt')   // lines: "int attr x 0x7f010000", "int[] styleable Y { .. }"
appR.eachLine { l -> def (kind, type, name, val) = l.split(' ', 4); ids["$type $name".toString()] = "public static final $kind $name = $val;" }
symbols.each { pkg, txts ->   // R of each AAR package: the AAR's own symbols (every symbol if it has no R.txt)
  def byType = [:].withDefault { [] as LinkedHashSet }
  txts.collect { it.exists() ? it : appR }.each { it.eachLine { l -> def (kind, type, name) = l.split(' ', 4)
    def line = ids["$type $name".toString()]; if (line) byType[type] << line } }
  def f = new File(rDir, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs()
  f.text = "package $pkg;\npublic final class R {\n" + byType.collect { t, fs -> "  public static final class $t {\n    ${fs.join('\n    ')}\n  }\n" }.join() + "}\n"
}
project.addCompileSourceRoot(rDir.path)

// --- 4. Robolectric (binary resources) reads this from the test class path
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_resource_apk=$apk\nandroid_merged_manifest=${project.basedir}/src/main/AndroidManifest.xml\n" +
           "android_custom_package=${project.properties['android.package']}\n"
