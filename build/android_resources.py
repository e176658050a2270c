#!/usr/bin/env python3
"""Android build steps that Maven has no plug-in for, run by pom.xml at generate-sources.

- Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
  target/classes (test-only AARs to target/test-classes).
- Compiles the app's res, Capacitor's res and every AAR's res with Debian's aapt (v1) against
  framework-res.apk into target/resources.ap_, with the merged assets inside it.
- Writes the R classes of the library packages with the final ids to target/generated-sources/r.
  The app's own R classes are the committed R.java files; res/values/public.xml keeps their ids.
- Writes com/android/tools/test_config.properties, which points Robolectric at the apk.
"""
import glob, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
CAPACITOR = os.path.join(ROOT, "node_modules/@capacitor/android/capacitor/src/main")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGES = {"com.dalvilix.selnetia", "org.selnetia.plugins.nativeliveplayer",
                "org.selnetia.plugins.embeddedwebview", "org.selnetia.plugins.modalwebview"}


def unpack(aar, dest, classes_dir):
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs/*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                # META-INF/*.kotlin_module stays: Kotlin needs it for top-level functions.
                z.extractall(classes_dir, [n for n in z.namelist() if n != "META-INF/MANIFEST.MF"])


def rewrite_res(src, dest):
    """Copies an AAR's res, rewritten to what aapt v1 against API 29 accepts."""
    shutil.rmtree(dest, ignore_errors=True)
    macros = {}
    for f in glob.glob(os.path.join(src, "values*/*.xml")):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[name] = value.strip()
    for folder in sorted(os.listdir(src)):
        version = re.search(r"-v(\d+)$", folder)
        if version and int(version.group(1)) >= 30:
            continue  # names framework resources that API 29 lacks
        os.makedirs(os.path.join(dest, folder))
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            if not name.endswith(".xml"):
                shutil.copy(path, os.path.join(dest, folder, name))
                continue
            text = open(path, encoding="utf-8").read()
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
            text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", text)
            text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
            if folder.startswith("layout"):
                text = re.sub(r'"@id/', '"@+id/', text)
            open(os.path.join(dest, folder, name), "w", encoding="utf-8").write(text)


def symbols(path):
    """R.txt lines keyed by (type, name)."""
    table = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def write_r(package, own, final, out_dir):
    types = {}
    for t, name in own:
        types.setdefault(t, set()).add(name)
    lines = [f"package {package};", "", "public final class R {"]
    for t in sorted(types):
        lines.append(f"    public static final class {t} {{")
        for name in sorted(types[t]):
            # A symbol that only dropped -v30+ folders define keeps a 0 id, so code that names
            # it still links.
            kind, value = final.get((t, name)) or (own[(t, name)][0], "{}" if own[(t, name)][0] == "int[]" else "0")
            java_type = "int[]" if kind == "int[]" else "int"
            lines.append(f"        public static {java_type} {name} = {value};")
        lines.append("    }")
    lines.append("}")
    path = os.path.join(out_dir, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w", encoding="utf-8").write("\n".join(lines) + "\n")


def main():
    main_aars = sorted(glob.glob(os.path.join(T, "aars/main/*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(T, "aars/all/*.aar")))
                 if os.path.basename(a) not in main_names]
    libs = []
    for aar, classes in [(a, "classes") for a in main_aars] + [(a, "test-classes") for a in test_aars]:
        dest = os.path.join(T, "aar", os.path.basename(aar)[:-4])
        unpack(aar, dest, os.path.join(T, classes))
        if classes == "classes":
            libs.append(dest)

    res_dirs, assets = [os.path.join(ROOT, "src/main/res"), os.path.join(CAPACITOR, "res")], []
    for lib in libs:
        if os.path.isdir(os.path.join(lib, "res")):
            rewrite_res(os.path.join(lib, "res"), os.path.join(lib, "res-aapt"))
            res_dirs.append(os.path.join(lib, "res-aapt"))
        assets.append(os.path.join(lib, "assets"))
    # Later copies win: AARs' assets, then Capacitor's, then the app's.
    merged_assets = os.path.join(T, "assets")
    shutil.rmtree(merged_assets, ignore_errors=True)
    os.makedirs(merged_assets)
    for a in assets + [os.path.join(CAPACITOR, "assets"), os.path.join(ROOT, "src/main/assets")]:
        if os.path.isdir(a):
            shutil.copytree(a, merged_assets, dirs_exist_ok=True)

    apk, r_txt_dir = os.path.join(T, "resources.ap_"), os.path.join(T, "aapt")
    os.makedirs(r_txt_dir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
           "-A", merged_assets, "-F", apk, "-J", r_txt_dir, "--output-text-symbols", r_txt_dir]
    for d in res_dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)
    final = symbols(os.path.join(r_txt_dir, "R.txt"))

    out_dir = os.path.join(T, "generated-sources/r")
    shutil.rmtree(out_dir, ignore_errors=True)
    packages = {}
    for lib in libs:
        r_txt = os.path.join(lib, "R.txt")
        manifest = open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if os.path.exists(r_txt) and package not in APP_PACKAGES:
            packages.setdefault(package, {}).update(symbols(r_txt))
    # Capacitor's res comes without an R.txt: its R class gets every symbol.
    packages["com.getcapacitor.android"] = final
    for package, keys in packages.items():
        write_r(package, keys, final, out_dir)

    config = os.path.join(T, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    open(config, "w", encoding="utf-8").write(
        f"android_resource_apk={apk}\nandroid_merged_manifest={MANIFEST}\n"
        "android_custom_package=com.dalvilix.selnetia\n")


if __name__ == "__main__":
    main()
