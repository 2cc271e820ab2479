// Android build steps that Maven has no plugin for here (run by gmavenplus at generate-sources):
// each AAR dependency is unpacked and its classes.jar put on the classpath; Debian's aapt2 then
// compiles the AARs' and the project's resources into R.java and resources.ap_, which
// Robolectric loads through test_config.properties.
def target = new File(project.build.directory)
def aarDir = new File(target, 'aars')
def aaptDir = new File(target, 'aapt')
def genDir = new File(target, 'generated-sources/r')
def frameworkRes = project.properties['framework.res']
def manifestFile = new File(project.properties['android.manifest'])
def mainManifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
[aarDir, aaptDir, genDir].each { it.mkdirs() }

def run = { List<String> cmd ->
    def proc = cmd.execute()
    def out = new StringBuilder(), err = new StringBuilder()
    proc.waitForProcessOutput(out, err)
    if (proc.exitValue() != 0) {
        throw new RuntimeException("${cmd[0..1].join(' ')} failed:\n$out$err")
    }
}

def compiled = []
def packages = [(mainManifest.text =~ /package="([^"]+)"/)[0][1]]
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(aarDir, "${artifact.groupId}-${artifact.artifactId}")
    if (!new File(dir, 'classes.jar').exists()) {
        ant.project.buildListeners.findAll { it instanceof org.apache.tools.ant.DefaultLogger }.each { it.messageOutputLevel = 0 }
        ant.unzip(src: artifact.file, dest: dir) {
            patternset { include(name: 'classes.jar'); include(name: 'AndroidManifest.xml'); include(name: 'res/**') }
        }
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {
        ant.zip(destfile: classes, whenempty: 'create') { fileset(dir: dir, includes: 'none') }
    }
    artifact.file = classes
    artifact.artifactHandler.addedToClasspath = true
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.exists()) {
        packages << (manifest.text =~ /package="([^"]+)"/)[0][1]
    }
    def res = new File(dir, 'res')
    if (res.isDirectory()) {
        // framework-res is API 29 and does not know android:lStar
        res.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.text.contains('<attr name="android:lStar"')) {
                f.text = f.text.replaceAll(/\s*<attr name="android:lStar"\/>/, '')
            }
        }
        def zip = new File(aaptDir, "${dir.name}.zip")
        run(['aapt2', 'compile', '--dir', res.path, '-o', zip.path])
        compiled << zip.path
    }
}

def ownRes = new File(project.basedir, 'src/main/res')
def own = new File(aaptDir, 'project.zip')
run(['aapt2', 'compile', '--dir', ownRes.path, '-o', own.path])
def apk = new File(target, 'resources.ap_')
def assets = project.properties['android.assets']
def assetArgs = assets && new File(assets).isDirectory() ? ['-A', assets] : []
run(['aapt2', 'link', '-I', frameworkRes, '--manifest', manifestFile.path,
     '--auto-add-overlay', '--java', genDir.path, '--extra-packages', packages.unique().join(':'),
     '-o', apk.path, own.path] + assetArgs + compiled.collectMany { ['-R', it] })

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=${apk.path}\n"
