/*
 * Prepares an Android project for plain javac and Robolectric, running as one script in a fixed
 * order. Sources are copied without the README-listed exclusions, AARs are unpacked, resource XML
 * is rewritten so aapt v1 accepts it, aapt packages everything, and R classes are generated from
 * its symbol table. All state is held in main's local variables and in two folders: work receives
 * each library's folder, the rewritten app res, aapt's log and command, R.txt and the resource
 * package, while gen receives aapt's R.java and the extra R classes. Each step reads what an
 * earlier one wrote, so the steps cannot be reordered.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * What the Android Gradle plugin would do before javac, for a Maven build (run by exec-maven-plugin
 * as a single-file Java program: java tools/AndroidResources.java --key=value ...):
 *  1. every AAR named in each --aars=LIST_FILE=CLASSES_DIR (LIST_FILE as written by
 *     maven-dependency-plugin:build-classpath): classes.jar and libs/*.jar are unzipped into CLASSES_DIR
 *     (so they are on the compile and test class paths), res/, R.txt, AndroidManifest.xml into
 *     --work/aars/NAME;
 *  2. aapt (v1) compiles the app's manifest and res together with every AAR's res (as overlays, the
 *     app's first, then the AARs in class path order)
 *     against --framework into --work/resources.ap_, writes the app's R.java into --gen and the
 *     final symbol table into --work/R.txt;
 *  3. writes an R.java for every library package with the symbols of its own R.txt and the final ids,
 *     and one for each of --r-packages (the other R packages the app's code imports) with the app's
 *     own symbols;
 *  4. writes com/android/tools/test_config.properties into --test-config for Robolectric;
 *  0. first, copies --sources=FROM=TO without the files that the README's section "Files outside the
 *     build" names (`path` relative to FROM; a path ending in / names a folder): the compilers read TO.
 */
public class AndroidResources {
    /**
     * Finds the first package="..." anywhere in the manifest text, not only on the manifest
     * element. packageOf returns null when nothing matches.
     */
    static final Pattern PACKAGE = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"");

    /**
     * One unpacked AAR: name is the file name without ".aar", dir is its folder under work/aars,
     * and pkg is the manifest's package, or null when the AAR has no manifest or no package
     * attribute.
     */
    record Lib(String name, Path dir, String pkg) {
        Path res() { return dir.resolve("res"); }
        Path rTxt() { return dir.resolve("R.txt"); }
    }

    public static void main(String[] args) throws Exception {
        Map<String, List<String>> o = new HashMap<>();
        for (String a : args) {
            int i = a.indexOf('=');
            if (!a.startsWith("--") || i < 0) throw new IllegalArgumentException("bad argument " + a);
            // Each --key=value appends its value to a list under that key, so sources, aars,
            // r-packages and test-config may repeat. Single-valued keys use only the first value.
            // The split is at the first '=', so a value such as FROM=TO keeps its own '='.
            o.computeIfAbsent(a.substring(2, i), k -> new ArrayList<>()).add(a.substring(i + 1));
        }
        String aapt = o.getOrDefault("aapt", List.of("aapt")).get(0);
        // framework, manifest, res, work and gen are required: o.get returns null for a missing
        // key, and the run stops with a NullPointerException.
        Path framework = Paths.get(o.get("framework").get(0));
        Path manifest = Paths.get(o.get("manifest").get(0));
        Path appRes = Paths.get(o.get("res").get(0));
        Path work = Paths.get(o.get("work").get(0));
        Path gen = Paths.get(o.get("gen").get(0));
        // Assets are looked for beside the manifest, so src/main/AndroidManifest.xml gives
        // src/main/assets. Without that folder no -A is passed for the app.
        Path assets = manifest.resolveSibling("assets");
        Files.createDirectories(work);
        for (String spec : o.getOrDefault("sources", List.of())) {
            String[] p = spec.split("=", 2);
            // exclude-list is needed only when sources is given; it names the README that
            // copySources parses.
            copySources(Paths.get(p[0]), Paths.get(p[1]), Paths.get(o.get("exclude-list").get(0)));
        }

        // 1. explode the AARs
        List<Lib> libs = new ArrayList<>();
        for (String spec : o.getOrDefault("aars", List.of())) {
            String[] p = spec.split("=", 2);
            Path list = Paths.get(p[0]), classesDir = Paths.get(p[1]);
            // A missing list file is skipped rather than reported. The file holds paths joined by
            // the platform path separator, and only entries ending in .aar are exploded.
            if (!Files.isRegularFile(list)) continue;
            for (String f : Files.readString(list, StandardCharsets.UTF_8).trim().split(File.pathSeparator)) {
                if (f.endsWith(".aar")) libs.add(explode(Paths.get(f), work.resolve("aars"), classesDir));
            }
        }

        // 1b. aapt (v1) does not know some aapt2-only resource syntax: rewrite it in copies
        Path appResCopy = work.resolve("app/res");
        // The app's res is rewritten in a copy so the source tree stays untouched. Deleting first
        // drops files left by an earlier run. Library res under work/aars is rewritten in place,
        // since explode has just written it.
        deleteTree(appResCopy);
        if (Files.isDirectory(appRes)) copyTree(appRes, appResCopy);
        List<Path> resDirs = new ArrayList<>();
        if (Files.isDirectory(appResCopy)) resDirs.add(appResCopy);
        for (Lib l : libs) if (Files.isDirectory(l.res())) resDirs.add(l.res());
        int changed = Aapt2Syntax.rewrite(resDirs);
        System.out.printf("res: %d files rewritten for aapt v1%n", changed);

        // 2. aapt
        String appPkg = packageOf(manifest);
        Path apk = work.resolve("resources.ap_");
        // -m creates package folders under -J, and --auto-add-overlay lets an overlay add
        // resources the first -S lacks. --output-text-symbols writes R.txt into work, which step 3
        // reads back.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework.toString(), "-J", gen.toString(),
                "--output-text-symbols", work.toString(), "-F", apk.toString()));
        for (Path d : resDirs) cmd.addAll(List.of("-S", d.toString()));
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        for (Lib l : libs) {
            Path a = l.dir().resolve("assets");
            if (Files.isDirectory(a)) cmd.addAll(List.of("-A", a.toString()));
        }
        // gen is emptied so that R classes of packages that are no longer built do not linger.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path log = work.resolve("aapt.log");
        Files.write(work.resolve("aapt.cmd"), String.join(" ", cmd).getBytes(StandardCharsets.UTF_8));
        long t0 = System.nanoTime();
        // Both output streams go to aapt.log, and waitFor blocks until aapt exits. On failure,
        // only the first 200 non-blank lines without "warning:" are echoed.
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        int rc = pr.waitFor();
        List<String> out = Files.readAllLines(log, StandardCharsets.UTF_8);
        if (rc != 0) {
            out.stream().filter(l -> !l.contains("warning:") && !l.isBlank()).limit(200).forEach(System.err::println);
            throw new IllegalStateException("aapt failed with exit code " + rc + ", full output in " + log
                    + ", command in " + work.resolve("aapt.cmd"));
        }
        System.out.printf("aapt: %d libraries, %d resource dirs, %.1f s, output %s%n", libs.size(),
                cmd.stream().filter("-S"::equals).count(), (System.nanoTime() - t0) / 1e9, apk);

        // 3. R classes of the libraries: their own symbols, the app's final values
        Map<String, String> finalSymbols = new LinkedHashMap<>();   // "type name" -> line of R.txt
        // R.txt lines read "int|int[] type name value". The split stops at four parts, so in
        // "int[] styleable Foo { 1, 2 }" the value "{ 1, 2 }" stays whole. The key "styleable Foo"
        // maps to the full line.
        for (String line : Files.readAllLines(work.resolve("R.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split(" ", 4);
            if (f.length >= 4) finalSymbols.put(f[1] + " " + f[2], line);
        }
        Map<String, Set<String>> byPackage = new TreeMap<>();
        for (Lib l : libs) {
            // Libraries with no package, with the app's package, or with no R.txt get no R class
            // of their own. AARs that share a package merge their keys into one set.
            if (l.pkg() == null || l.pkg().equals(appPkg) || !Files.isRegularFile(l.rTxt())) continue;
            Set<String> keys = byPackage.computeIfAbsent(l.pkg(), k -> new LinkedHashSet<>());
            for (String line : Files.readAllLines(l.rTxt(), StandardCharsets.UTF_8)) {
                String[] f = line.split(" ", 4);
                if (f.length >= 4) keys.add(f[1] + " " + f[2]);
            }
        }
        // the R packages the app's own code imports: the app's own symbols (those no library declares)
        Set<String> libKeys = new HashSet<>();
        byPackage.values().forEach(libKeys::addAll);
        Set<String> appKeys = new LinkedHashSet<>(finalSymbols.keySet());
        // appKeys are the final symbols that no library's R.txt lists, such as a layout that only
        // the app defines.
        appKeys.removeAll(libKeys);
        for (String list : o.getOrDefault("r-packages", List.of())) {
            for (String pkg : list.split("[,\\s]+")) {
                // Every listed package gets the same appKeys set. A package also owned by a
                // library loses its library keys, since put overwrites them.
                if (!pkg.isEmpty() && !pkg.equals(appPkg)) byPackage.put(pkg, appKeys);
            }
        }
        int written = 0;
        for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) {
            // A package with no keys is skipped, so no empty R class is written.
            if (e.getValue().isEmpty()) continue;
            writeR(gen, e.getKey(), e.getValue(), finalSymbols);
            written++;
        }
        System.out.printf("R classes: %s (all symbols) and %d library packages%n", appPkg, written);

        // 4. Robolectric's view of the build
        for (String dir : o.getOrDefault("test-config", List.of())) {
            // One properties file is written per --test-config folder. Its paths are made absolute
            // so they do not depend on the working folder of the test run.
            Path f = Paths.get(dir, "com/android/tools/test_config.properties");
            Files.createDirectories(f.getParent());
            Properties p = new Properties();
            p.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
            p.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
            p.setProperty("android_custom_package", appPkg);
            if (Files.isDirectory(assets)) p.setProperty("android_merged_assets", assets.toAbsolutePath().toString());
            try (Writer w = Files.newBufferedWriter(f)) { p.store(w, "written by tools/AndroidResources.java"); }
        }
    }

    /**
     * Matches a Markdown list item that starts with a backquoted path: "- `src/Foo.java` why"
     * gives src/Foo.java.
     */
    static final Pattern LISTED = Pattern.compile("^- `([^`]+)`");

    static void copySources(Path from, Path to, Path readme) throws IOException {
        List<String> out = new ArrayList<>();
        boolean in = false;
        for (String line : Files.readAllLines(readme, StandardCharsets.UTF_8)) {
            // Only items under "## Files outside the build" count, and any other "## " heading
            // ends that section. "###" lines leave the section open, since their third character
            // is not a space.
            if (line.startsWith("## ")) in = line.startsWith("## Files outside the build");
            Matcher m = LISTED.matcher(line);
            if (in && m.find()) out.add(m.group(1));
        }
        deleteTree(to);
        int copied = 0;
        try (var s = Files.walk(from)) {
            for (Path x : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                String rel = from.relativize(x).toString().replace(File.separatorChar, '/');
                // Paths are compared with '/' on every platform. An entry ending in '/' excludes
                // everything under that folder: "gen/" excludes "gen/a/B.java" but not
                // "generated/B.java". Any other entry must equal the relative path exactly.
                if (out.stream().anyMatch(e -> e.endsWith("/") ? rel.startsWith(e) : rel.equals(e))) continue;
                Path t = to.resolve(rel);
                Files.createDirectories(t.getParent());
                Files.copy(x, t);
                copied++;
            }
        }
        System.out.printf("sources: %d files into %s, %d entries kept out by %s%n", copied, to, out.size(), readme);
    }

    static String packageOf(Path manifest) throws IOException {
        Matcher m = PACKAGE.matcher(Files.readString(manifest, StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    static Lib explode(Path aar, Path aarsDir, Path classesDir) throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = aarsDir.resolve(name);
        deleteTree(dir);
        Files.createDirectories(dir);
        Files.createDirectories(classesDir);
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // The inner jar is read straight from the AAR stream. close is made a no-op so
                    // closing the inner stream can never close zin, which the loop still reads
                    // from.
                    unjar(new ZipInputStream(zin) { @Override public void close() { } }, classesDir);
                } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("R.txt")
                        || n.equals("AndroidManifest.xml")) {
                    Path t = safe(dir, n);
                    Files.createDirectories(t.getParent());
                    Files.copy(zin, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Path m = dir.resolve("AndroidManifest.xml");
        return new Lib(name, dir, Files.isRegularFile(m) ? packageOf(m) : null);
    }

    static void unjar(ZipInputStream jar, Path to) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            // module-info.class and the jar manifest are skipped because every jar would write
            // them to the same path. Other duplicate class files overwrite, so the last jar
            // unpacked wins.
            if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")) continue;
            Path t = safe(to, n);
            Files.createDirectories(t.getParent());
            Files.copy(jar, t, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static Path safe(Path root, String entry) {
        // Normalizing before the prefix check rejects entries such as "../x" that would land
        // outside root.
        Path t = root.resolve(entry).normalize();
        if (!t.startsWith(root.normalize())) throw new IllegalStateException("bad zip entry " + entry);
        return t;
    }

    static void writeR(Path gen, String pkg, Set<String> keys, Map<String, String> finalSymbols) throws IOException {
        // The TreeMap sorts the nested classes by type name. Fields keep the order of keys, which
        // is R.txt order for a library.
        Map<String, List<String>> byType = new TreeMap<>();
        for (String k : keys) {
            String line = finalSymbols.get(k);
            if (line == null) continue;   // dropped by the merge (should not happen)
            String[] f = line.split(" ", 4);  // int|int[] type name value
            // "int string app_name 0x7f0e0001" becomes "public static final int app_name =
            // 0x7f0e0001;" inside class string.
            String decl = f[0].equals("int[]")
                    ? "public static final int[] " + f[2] + " = " + f[3].replace("{", "{ ").trim() + ";"
                    : "public static final int " + f[2] + " = " + f[3].trim() + ";";
            byType.computeIfAbsent(f[1], t -> new ArrayList<>()).add(decl);
        }
        StringBuilder sb = new StringBuilder("/* generated by tools/AndroidResources.java */\npackage ")
                .append(pkg).append(";\n\npublic final class R {\n");
        for (Map.Entry<String, List<String>> t : byType.entrySet()) {
            sb.append("  public static final class ").append(t.getKey()).append(" {\n");
            for (String d : t.getValue()) sb.append("    ").append(d).append('\n');
            sb.append("  }\n");
        }
        sb.append("}\n");
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb, StandardCharsets.UTF_8);
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (var s = Files.walk(from)) {
            // Files.walk yields a folder before its contents, so each folder exists before files
            // are copied into it.
            for (Path x : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(x).toString());
                if (Files.isDirectory(x)) Files.createDirectories(t);
                else Files.copy(x, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            // Reverse order visits children before their parents, so each folder is empty when it
            // is deleted.
            for (Path x : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(x);
        }
    }

    /**
     * Rewrites, in place, what aapt2 accepts and aapt 10 does not:
     *  - {@code <id name="x"/>} in values (aapt2 shorthand) -> {@code <item type="id" name="x"/>};
     *  - {@code <macro name="m">value</macro>} (Material 1.6+): removed, every {@code @macro/m} replaced by its value;
     *  - {@code "@id/x"} in layouts and other XML files -> {@code "@+id/x"} (aapt 10 fails on a reference
     *    that comes before the {@code @+id} declaration in the same file);
     *  - {@code <dimen name="x">30%</dimen>} -> {@code <item name="x" type="dimen" format="fraction">30%</item>};
     *  - {@code <attr name="android:x" format="..."/>} in a declare-styleable: the format dropped
     *    (aapt 10 takes it for a second definition of a framework attribute).
     * (Inline {@code <aapt:attr>} XML needs nothing: aapt 10 extracts it itself.)
     */
    static final class Aapt2Syntax {
        /**
         * DOTALL with the lazy .*? lets a macro value span lines yet stop at its own closing tag.
         * Trailing whitespace is consumed so removing the macro leaves no blank line.
         */
        static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
        static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        /**
         * Matches both the self-closing form and the empty paired form <id name="x"></id>.
         */
        static final Pattern ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
        /**
         * Only a plain number ending in % or %p, such as "30%" or "-5%p", counts as a fraction.
         * Other dimens are left alone.
         */
        static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>");
        static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*>");
        static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");

        static int rewrite(List<Path> resDirs) throws IOException {
            List<Path> xmls = new ArrayList<>();
            for (Path d : resDirs) try (var s = Files.walk(d)) {
                s.filter(f -> f.toString().endsWith(".xml") && Files.isRegularFile(f)).forEach(xmls::add);
            }
            // Macros are collected from every values file of every dir before any file is
            // rewritten, so a reference anywhere resolves to a macro defined anywhere. A name
            // defined twice keeps the last one read.
            Map<String, String> macros = new HashMap<>();
            for (Path f : xmls) {
                if (!isValues(f)) continue;
                String t = Files.readString(f, StandardCharsets.UTF_8);
                if (!t.contains("<macro")) continue;
                Matcher m = MACRO.matcher(t);
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
            int changed = 0;
            for (Path f : xmls) {
                String t = Files.readString(f, StandardCharsets.UTF_8), n = t;
                if (isValues(f)) {
                    n = MACRO.matcher(n).replaceAll("");
                    n = ID.matcher(n).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    n = FRACTION_DIMEN.matcher(n).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                    // An attr tag whose name starts with "android:" loses its format. Every other
                    // tag is put back as it was, quoted so that '$' or '\' in it stays literal.
                    n = ATTR_TAG.matcher(n).replaceAll(r -> Matcher.quoteReplacement(
                            r.group().contains("name=\"android:") ? FORMAT.matcher(r.group()).replaceAll("") : r.group()));
                }
                if (!isValues(f)) {
                    // aapt 10 resolves @id/x in file order: a reference before the view that declares
                    // @+id/x fails (Material's layouts do that); @+id/x declares the id wherever it is
                    n = n.replace("\"@id/", "\"@+id/");
                }
                // Up to five passes resolve chains: @macro/a whose value is @macro/b needs two
                // passes. Unknown names stay as written, and the limit stops a macro that refers
                // to itself from looping forever.
                for (int i = 0; i < 5 && n.contains("@macro/"); i++) {
                    n = MACRO_REF.matcher(n).replaceAll(r -> Matcher.quoteReplacement(
                            macros.getOrDefault(r.group(1), r.group())));
                }
                // Only files whose text changed are written and counted; main prints that count.
                if (!n.equals(t)) {
                    Files.writeString(f, n, StandardCharsets.UTF_8);
                    changed++;
                }
            }
            return changed;
        }

        static boolean isValues(Path f) {
            // Folders such as values-v21 or values-night count as values folders by their name
            // prefix.
            return f.getParent().getFileName().toString().startsWith("values");
        }
    }
}
