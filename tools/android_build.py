#!/usr/bin/env python3
"""The Android build steps that Gradle would run, for Maven: unpacks the AARs, links the resources
with Debian's aapt and writes the R classes of the app and of each library.

Usage: android_build.py TARGET_DIR FRAMEWORK_RES_APK (run from the project root)."""
import os, re, shutil, subprocess, sys, zipfile

target, framework = sys.argv[1], sys.argv[2]
aar_dir = os.path.join(target, "aar")
r_dir = os.path.join(target, "generated-sources", "r")
classes = os.path.join(target, "classes")
test_classes = os.path.join(target, "test-classes")


def unpack(aar):
    """Extracts one AAR; its classes go to the main (or, for androidx.test, the test) output."""
    name = os.path.basename(aar)[:-4]
    out = os.path.join(aar_dir, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    dest = test_classes if "/androidx/test/" in aar else classes
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith("/") or (entry.startswith("META-INF/") and not entry.endswith(".kotlin_module")):
                        continue
                    z.extract(entry, dest)
    return out


def package_of(manifest):
    return re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)


aars = [p for p in open(os.path.join(target, "aars.txt")).read().strip().split(os.pathsep) if p.endswith(".aar")]
os.makedirs(classes, exist_ok=True)
os.makedirs(test_classes, exist_ok=True)
libs = [unpack(a) for a in aars]

if not shutil.which("aapt") or not os.path.exists(framework):
    subprocess.run(["apt-get", "install", "-y", "aapt", "android-framework-res"], check=True)

cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
       "-I", framework, "-J", r_dir, "--output-text-symbols", target,
       "-F", os.path.join(target, "resources.ap_"), "-S", "src/main/res"]
if os.path.isdir("src/main/assets"):
    cmd += ["-A", "src/main/assets"]
for lib in libs:
    if os.path.isdir(os.path.join(lib, "res")):
        cmd += ["-S", os.path.join(lib, "res")]
os.makedirs(r_dir, exist_ok=True)
subprocess.run(cmd, check=True)

# The libraries' R classes: each library's own symbols, with the app's final ids.
app_symbols = {}
for line in open(os.path.join(target, "R.txt"), encoding="utf-8"):
    parts = line.split(" ", 3)
    app_symbols[(parts[1], parts[2])] = line.rstrip("\n")
app_package = package_of("src/main/AndroidManifest.xml")
for lib in libs:
    symbols_file = os.path.join(lib, "R.txt")
    if not os.path.exists(symbols_file) or os.path.getsize(symbols_file) == 0:
        continue
    package = package_of(os.path.join(lib, "AndroidManifest.xml"))
    if package == app_package:
        continue
    by_type = {}
    for line in open(symbols_file, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) < 3 or (parts[1], parts[2]) not in app_symbols:
            continue
        kind, rtype, name, value = app_symbols[(parts[1], parts[2])].split(" ", 3)
        by_type.setdefault(rtype, []).append(
            f"    public static int {name} = {value.strip()};" if kind == "int"
            else f"    public static int[] {name} = new int[] {value.strip()};")
    path = os.path.join(r_dir, *package.split("."))
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, "R.java"), "w", encoding="utf-8") as out:
        out.write(f"package {package};\n\npublic final class R {{\n")
        for rtype, fields in sorted(by_type.items()):
            out.write(f"  public static final class {rtype} {{\n" + "\n".join(fields) + "\n  }\n")
        out.write("}\n")
