// The Android part of the Maven build, run by gmavenplus before compiling:
// AAR classes onto the class paths, resources linked by Debian's aapt into the apk that Robolectric
// reads, the libraries' R classes, and the stand-in native libraries of stubs/native.
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def base = project.basedir
def run(List cmd) {
    def p = cmd.execute()
    def out = new StringBuffer()
    p.consumeProcessOutput(out, out)
    if (p.waitFor() != 0) throw new RuntimeException("${cmd[0]} failed:\n$out")
}

def aarDir = new File(target, 'aar')
def libraries = []
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarDir, "${a.groupId}-${a.artifactId}")
    if (!dir.exists()) {
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { e ->
                def out = new File(dir, e.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(e).bytes
            }
        }
        // aapt2's <id name=""/> and API 31's android:lStar are unknown to aapt v1 and framework-res.
        dir.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.path.contains('/res/values')) {
                f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/(?s)<item name="android:lStar">.*?<\/item>/, '')
                        .replaceAll(/(?m)^\s*<attr name="android:lStar"\/>\s*$/, '')
            }
        }
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) new ZipOutputStream(new FileOutputStream(classes)).close()
    a.file = classes
    a.artifactHandler = jarHandler
    def manifest = new File(dir, 'AndroidManifest.xml')
    def pkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
    libraries << [res: new File(dir, 'res'), rtxt: new File(dir, 'R.txt'), pkg: pkg]
}

// Link: the app's res first, then every library's, into one apk; R.txt holds the final ids.
def gen = new File(target, 'generated-sources/r')
def symbols = new File(target, 'r-symbols')
symbols.mkdirs()
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', "$base/src/main/AndroidManifest.xml", '-I', project.properties['android.framework'],
           '-A', "$base/src/main/assets", '-S', "$base/src/main/res"]
libraries.findAll { it.res.isDirectory() }.each { cmd += ['-S', it.res.path] }
// R.txt comes only with -J: the app's own R.java written there is left aside for the committed one.
cmd += ['-F', "$target/resources.ap_", '-J', symbols.path, '--output-text-symbols', symbols.path]
run(cmd)

def ids = [:]
new File(symbols, 'R.txt').eachLine { l ->
    def m = l =~ /^(\S+) (\S+) (\S+) (.*)$/
    if (m) ids["${m[0][2]}/${m[0][3]}"] = m[0][4]
}
libraries.findAll { it.rtxt.exists() && it.rtxt.length() > 0 }.groupBy { it.pkg }.each { pkg, libs ->
    def types = new TreeMap()
    libs.each { lib ->
        lib.rtxt.eachLine { l ->
            def m = l =~ /^(\S+) (\S+) (\S+) (.*)$/
            if (m && ids["${m[0][2]}/${m[0][3]}"] != null)
                types.computeIfAbsent(m[0][2]) { new TreeMap() }[m[0][3]] = m[0][1]
        }
    }
    def out = new File(gen, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.withWriter { w ->
        w << "package $pkg;\n\npublic final class R {\n"
        types.each { type, names ->
            w << "  public static final class $type {\n"
            names.each { name, jtype -> w << "    public static $jtype $name = ${ids["$type/$name"]};\n" }
            w << "  }\n"
        }
        w << "}\n"
    }
}
project.addCompileSourceRoot(gen.path)
project.addCompileSourceRoot("$base/stubs/java")

// Robolectric's view of the app.
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.example.VelaGen
"""

// The stand-ins for the phone's native libraries.
def jdk = System.getProperty('java.home')
def nativeDir = new File(target, 'native')
nativeDir.mkdirs()
['VelaGen', 'node'].each { name ->
    run(['gcc', '-shared', '-fPIC', "-I$jdk/include", "-I$jdk/include/linux",
         '-o', "$nativeDir/lib${name}.so", "$base/stubs/native/lib${name}.c"])
}
