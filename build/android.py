#!/usr/bin/env python3
"""The Android part of the Maven build (generate-sources), for Debian's aapt v1 and Robolectric.

Unpacks the AARs' classes into target/classes (test-only AARs into target/test-classes), compiles the app's
and the libraries' resources with aapt into target/resources.ap_, writes R for the app and for each library
package, writes Robolectric's test_config.properties and robolectric-deps.properties, and builds each
src/main/c/<name>.c into target/native/<name>.so with gcc (extra flags from a line `// gcc: ...`).

usage: android.py BASEDIR FRAMEWORK_RES_APK ANDROID_ALL_JAR JAVA_HOME
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import tarfile
import zipfile

base, framework, android_all, java_home = sys.argv[1:5]
target = os.path.join(base, 'target')
work = os.path.join(target, 'android')
classes = os.path.join(target, 'classes')
test_classes = os.path.join(target, 'test-classes')
gen = os.path.join(target, 'generated-sources', 'r')
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
app_res = os.path.join(base, 'src', 'main', 'res')


def aar_list(name):
    with open(os.path.join(target, name)) as f:
        return sorted(p for p in f.read().strip().split(os.pathsep) if p)


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit('failed: ' + ' '.join(cmd[:3]))
    return result.stdout


def unpack_classes(aar, out):
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                jar = os.path.join(work, 'jar.tmp')
                with open(jar, 'wb') as f:
                    f.write(z.read(entry))
                with zipfile.ZipFile(jar) as j:
                    for member in j.namelist():
                        if member.endswith('.class'):
                            j.extract(member, out)


def rewrite_values(text):
    # aapt v1 does not know these aapt2-era forms
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    def styleable(m):
        return re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', m.group(0))
    return re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)


def unpack_aars(main, test):
    """Returns [(package, res dir or None, R.txt path)] of the main AARs."""
    stamp = os.path.join(work, 'aars.stamp')
    listing = '\n'.join(main + ['--'] + test)
    libs = []
    fresh = os.path.exists(stamp) and open(stamp).read() == listing
    if not fresh:
        shutil.rmtree(work, ignore_errors=True)
    os.makedirs(work, exist_ok=True)
    for aar in main:
        name = os.path.basename(aar)[:-4]
        out = os.path.join(work, name)
        if not fresh:
            with zipfile.ZipFile(aar) as z:
                for entry in z.namelist():
                    if entry.startswith('res/') or entry in ('R.txt', 'AndroidManifest.xml'):
                        z.extract(entry, out)
            for values in glob.glob(os.path.join(out, 'res', 'values*', '*.xml')):
                with open(values, encoding='utf-8') as f:
                    text = f.read()
                with open(values, 'w', encoding='utf-8') as f:
                    f.write(rewrite_values(text))
        package = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml')).read()).group(1)
        res = os.path.join(out, 'res')
        libs.append((package, res if os.path.isdir(res) else None, os.path.join(out, 'R.txt')))
    if not fresh or not os.path.isdir(os.path.join(classes, 'androidx')):
        for aar in main:
            unpack_classes(aar, classes)
        for aar in test:
            if aar not in main:
                unpack_classes(aar, test_classes)
    with open(stamp, 'w') as f:
        f.write(listing)
    return libs


def framework_supplement(res_dirs):
    """A package named android with the newer framework names the libraries use, ids from android-all."""
    wanted = {'attr': set(), 'color': set()}
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, '**', '*.xml'), recursive=True):
            text = open(path, encoding='utf-8').read()
            wanted['attr'].update(n for n in re.findall(r'android:(lStar)\b', text))
            wanted['color'].update(re.findall(r'@android:color/(system_[a-z0-9_]+)', text))
    values = ['<resources>']
    for kind, names in wanted.items():
        if not names:
            continue
        consts = run(os.path.join(java_home, 'bin', 'javap'), '-constants', '-classpath', android_all, 'android.R$' + kind)
        for name in sorted(names):
            m = re.search(r'\b%s = (-?\d+);' % name, consts)
            if not m:
                continue
            if kind == 'attr':
                values.append('<attr name="%s" format="float"/>' % name)
            else:
                values.append('<color name="%s">#ff808080</color>' % name)
            values.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, name, int(m.group(1)) & 0xffffffff))
    values.append('</resources>')
    sup = os.path.join(work, 'framework-supplement')
    os.makedirs(os.path.join(sup, 'res', 'values'), exist_ok=True)
    with open(os.path.join(sup, 'res', 'values', 'values.xml'), 'w') as f:
        f.write('\n'.join(values))
    with open(os.path.join(sup, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>')
    apk = os.path.join(sup, 'supplement.apk')
    run('aapt', 'package', '-f', '-x', '-M', os.path.join(sup, 'AndroidManifest.xml'), '-S', os.path.join(sup, 'res'),
        '-I', framework, '-F', apk)
    return apk


def id_declarations(res_dirs):
    """aapt v1 wants each @id/x declared before use; declare every id that any layout or menu names."""
    ids = set()
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, '*', '*.xml')):
            ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', open(path, encoding='utf-8').read()))
    out = os.path.join(work, 'ids', 'values')
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'ids.xml'), 'w') as f:
        f.write('<resources>\n%s</resources>\n' % ''.join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)))
    return os.path.dirname(out)


def library_r(libs, merged_txt):
    merged = {}
    for line in open(merged_txt):
        parts = line.split(' ', 3)
        merged[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    done = set()
    for package, _, txt in libs:
        if package in done or package == 'com.sollatra.voicerecorder' or not os.path.exists(txt):
            continue
        done.add(package)
        types = {}
        for line in open(txt):
            parts = line.split(' ', 3)
            if len(parts) == 4 and (parts[1], parts[2]) in merged:
                kind, value = merged[(parts[1], parts[2])]
                types.setdefault(parts[1], []).append('    public static %s %s = %s;' % (
                    kind, parts[2], value.replace('{ ', 'new int[] { ') if kind == 'int[]' else value))
        if not types:
            continue
        body = ['package %s;' % package, '', 'public final class R {']
        for kind in sorted(types):
            body += ['  public static final class %s {' % kind] + types[kind] + ['  }']
        body.append('}')
        out = os.path.join(gen, *package.split('.'))
        os.makedirs(out, exist_ok=True)
        with open(os.path.join(out, 'R.java'), 'w') as f:
            f.write('\n'.join(body) + '\n')


# raw resources that the Wi-Fi transfer server serves, from the npm registry's packages: (package, file, raw name)
NPM_RAW = [('jquery@3.7.1', 'dist/jquery.min.js', 'jquery_min.js'),
           ('bootstrap@4.6.2', 'dist/js/bootstrap.min.js', 'bootstrap_min.js'),
           ('bootstrap@4.6.2', 'dist/css/bootstrap.min.css', 'bootstrap_min_css.css')]


def npm_raw():
    out = os.path.join(work, 'npm', 'res')
    raw = os.path.join(out, 'raw')
    if all(os.path.exists(os.path.join(raw, name)) for _, _, name in NPM_RAW):
        return out
    os.makedirs(raw, exist_ok=True)
    for package, path, name in NPM_RAW:
        tgz = run('npm', 'pack', '--silent', '--pack-destination', os.path.dirname(out), package).strip().splitlines()[-1]
        with tarfile.open(os.path.join(os.path.dirname(out), tgz)) as tar:
            with open(os.path.join(raw, name), 'wb') as f:
                f.write(tar.extractfile('package/' + path).read())
    return out


def resources(libs):
    lib_res = [res for _, res, _ in libs if res]
    res_dirs = ([app_res] if os.path.isdir(app_res) else []) + [npm_raw()] + lib_res
    supplement = framework_supplement(lib_res)
    ids = id_declarations(res_dirs)
    os.makedirs(gen, exist_ok=True)
    symbols = os.path.join(work, 'symbols')
    os.makedirs(symbols, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', manifest]
    for res in res_dirs + [ids]:
        cmd += ['-S', res]
    cmd += ['-I', supplement, '-I', framework, '-m', '-J', gen, '--output-text-symbols', symbols,
            '-F', os.path.join(target, 'resources.ap_')]
    run(*cmd)
    library_r(libs, os.path.join(symbols, 'R.txt'))


def robolectric_config():
    os.makedirs(os.path.join(test_classes, 'com', 'android', 'tools'), exist_ok=True)
    with open(os.path.join(test_classes, 'com', 'android', 'tools', 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.sollatra.voicerecorder\n'
                % (manifest, os.path.join(target, 'resources.ap_')))
    with open(os.path.join(test_classes, 'robolectric-deps.properties'), 'w') as f:
        f.write('org.robolectric\\:android-all\\:15-robolectric-14663667-2=%s\n' % android_all)


def native():
    out = os.path.join(target, 'native')
    os.makedirs(out, exist_ok=True)
    for source in sorted(glob.glob(os.path.join(base, 'src', 'main', 'c', '*.c'))):
        flags = re.findall(r'^// gcc: (.*)$', open(source).read(), re.M)
        run('gcc', '-shared', '-fPIC', '-O2', '-Wall', '-I' + os.path.join(java_home, 'include'),
            '-I' + os.path.join(java_home, 'include', 'linux'), '-o',
            os.path.join(out, os.path.basename(source)[:-2] + '.so'), source, *' '.join(flags).split())


os.makedirs(classes, exist_ok=True)
os.makedirs(test_classes, exist_ok=True)
libraries = unpack_aars(aar_list('aars-main.txt'), aar_list('aars-test.txt'))
resources(libraries)
robolectric_config()
native()
