/*
 * Turns AAR archives into a class path and an aapt resource build for the JVM tests. Main archives
 * are ranked, expanded under target/aar/expanded and their jars unpacked into target/classes,
 * while their non-empty res folders and, given a non-empty R.txt, their manifest packages are
 * collected in ranked order. Test archives not among the main ones only add classes to
 * target/test-classes. One aapt run then writes R sources and resources.ap_, and a failed run
 * throws.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper, JDK only: Maven puts no AAR on a class path. Expands the classes of the AARs that
 * copy-dependencies left in target/aar/main (app) and target/aar/test (tests only), then runs
 * Debian's aapt over the app's and the libraries' resources to make R and the resource APK that
 * Robolectric loads.
 * Arguments: the target folder, src/main, framework-res.apk.
 */
public class Aars {
    // The leftmost -S wins a clash: the app first, then the libraries whose styleables overlap.
    static final String[] FIRST = {"com.github.clans.fab", "com.android.support.design",
            "com.android.support.appcompat-v7", "com.android.support.recyclerview-v7"};

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path main = Paths.get(args[1]);
        Path expanded = target.resolve("aar/expanded");
        List<Path> mainAars = list(target.resolve("aar/main"));
        List<String> mainNames = new ArrayList<>();
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // List.sort is stable, so archives of equal rank keep the name order from list(); e.g. a
        // design archive (rank 1) comes before an unlisted one (rank 4), and that fixes the order
        // of the -S flags.
        mainAars.sort((a, b) -> rank(a) - rank(b));
        for (Path aar : mainAars) {
            mainNames.add(aar.getFileName().toString());
            Path dir = expanded.resolve(aar.getFileName().toString());
            unzip(Files.newInputStream(aar), dir);
            expandJars(dir, target.resolve("classes"));
            Path res = dir.resolve("res");
            // Only a res folder with at least one entry becomes an -S flag.
            if (Files.isDirectory(res) && list(res).size() > 0) {
                resDirs.add(res.toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // A library's package goes to --extra-packages only when its R.txt has content; a
            // manifest without a package attribute adds nothing, and a missing manifest makes
            // readAllBytes throw.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), "UTF-8"));
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }
        for (Path aar : list(target.resolve("aar/test"))) {
            // Test archives are matched by file name; one the app also uses is skipped, so its
            // classes stay only in target/classes.
            if (!mainNames.contains(aar.getFileName().toString())) {
                Path dir = expanded.resolve(aar.getFileName().toString());
                unzip(Files.newInputStream(aar), dir);
                expandJars(dir, target.resolve("test-classes"));
            }
        }

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", main.resolve("AndroidManifest.xml").toString(),
                "-S", main.resolve("res").toString()));
        for (String res : resDirs) {
            command.add("-S");
            command.add(res);
        }
        command.addAll(List.of("-I", args[2], "-J", rDir.toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", packages)));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // inheritIO sends aapt's output to the build's own console; a non-zero exit fails with the
        // full command.
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", command));
        }
    }

    static int rank(Path aar) {
        String name = aar.getFileName().toString();
        for (int i = 0; i < FIRST.length; i++) {
            // The dash keeps a prefix from matching a longer artifact name; a name matching no
            // prefix ranks after all of FIRST.
            if (name.startsWith(FIRST[i] + "-")) {
                return i;
            }
        }
        return FIRST.length;
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder yields an empty ArrayList, which expandJars still appends classes.jar
        // to; entries are sorted for a fixed order.
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.sorted().collect(Collectors.toList());
        }
    }

    static void expandJars(Path aarDir, Path classes) throws IOException {
        List<Path> jars = list(aarDir.resolve("libs"));
        // classes.jar comes after the libs jars and unzip replaces existing files, so it wins a
        // clash; a missing classes.jar or a non-jar file in libs is skipped.
        jars.add(aarDir.resolve("classes.jar"));
        for (Path jar : jars) {
            if (Files.exists(jar) && jar.toString().endsWith(".jar")) {
                unzip(Files.newInputStream(jar), classes);
            }
        }
    }

    static void unzip(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path out = dest.resolve(entry.getName()).normalize();
                // An entry whose normalized path leaves dest, e.g. "../x", is skipped.
                if (!out.startsWith(dest)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parent folders are created here since an archive need not carry directory
                    // entries.
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
