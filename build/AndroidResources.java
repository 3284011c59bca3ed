/*
 * main runs its work in a fixed order. It reads the two aar lists and keeps test aars apart from
 * main ones, then unpacks classes. Each main aar's resources go into its own folder under aar-res,
 * and a single aapt run then takes all those folders. The R.txt that aapt writes into the target
 * directory becomes one merged symbol table keyed by resource type and name. writeR looks each
 * library's own symbols up in that table, so the library R classes get the final ids. Stamp files
 * under META-INF/aars let later runs skip the class unpacking of an aar already done.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by exec-maven-plugin in generate-sources): puts the classes of each aar on the
 * classpath, rewrites the aars' resources where Debian's aapt v1 can't read them, runs aapt over the
 * project's and the libraries' resources, writes the libraries' R classes, and tells Robolectric
 * where the compiled resources are.
 * Arguments: the target directory and the framework-res.apk to link against.
 */
public class AndroidResources {
  public static void main(String[] args) throws Exception {
    Path target = Paths.get(args[0]);
    String frameworkRes = args[1];
    List<Path> mainAars = aars(target.resolve("aars-main.txt"));
    List<Path> testAars = aars(target.resolve("aars-test.txt"));
    // An aar found on both lists is dropped from the test set, so its classes land only in the
    // main class folder.
    testAars.removeAll(mainAars);
    for (Path aar : mainAars) {
      unpackClasses(aar, target.resolve("classes"));
    }
    for (Path aar : testAars) {
      unpackClasses(aar, target.resolve("test-classes"));
    }

    // Each main aar's resources get their own subfolder here, named after the aar file without its
    // .aar ending.
    Path resRoot = target.resolve("aar-res");
    // --output-text-symbols makes aapt write R.txt into the target directory, which the merge
    // below reads. The project's src/main/res comes first, and each aar's res folder is appended
    // as a further -S. --auto-add-overlay lets those folders add resources and not only override
    // them.
    List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", "src/main/AndroidManifest.xml", "-I", frameworkRes,
        "-J", target.resolve("generated-sources/r").toString(),
        "-F", target.resolve("resources.ap_").toString(),
        "--output-text-symbols", target.toString(), "-S", "src/main/res"));
    // Several aars declaring the same package share one list, and so get one R class between them.
    Map<String, List<String>> libraryNames = new TreeMap<>();
    for (Path aar : mainAars) {
      Path dir = resRoot.resolve(aar.getFileName().toString().replace(".aar", ""));
      String pkg = unpackResources(aar, dir);
      // An aar whose manifest has no package attribute adds neither resources to aapt nor an R
      // class, though its files were still extracted.
      if (pkg == null) {
        continue;
      }
      if (Files.isDirectory(dir.resolve("res"))) {
        command.add("-S");
        command.add(dir.resolve("res").toString());
      }
      if (Files.exists(dir.resolve("R.txt"))) {
        libraryNames.computeIfAbsent(pkg, k -> new ArrayList<>())
            .addAll(Files.readAllLines(dir.resolve("R.txt")));
      }
    }
    if (Files.isDirectory(Paths.get("src/main/assets"))) {
      command.add("-A");
      command.add("src/main/assets");
    }
    Files.createDirectories(target.resolve("generated-sources/r"));
    // inheritIO puts aapt's messages into the build output; any non-zero exit stops the build
    // here.
    Process aapt = new ProcessBuilder(command).inheritIO().start();
    if (aapt.waitFor() != 0) {
      throw new IllegalStateException("aapt failed");
    }

    Map<String, String> merged = new LinkedHashMap<>();
    // Each R.txt line reads "<java type> <resource type> <name> <value>", for example "int id
    // title 0x7f080001", which is keyed as "id title". The split limit of 4 keeps a styleable
    // array such as "int[] styleable Foo { 0x1, 0x2 }" whole in the last part.
    for (String line : Files.readAllLines(target.resolve("R.txt"))) {
      String[] parts = line.split(" ", 4);
      merged.put(parts[1] + " " + parts[2], line);
    }
    for (Map.Entry<String, List<String>> library : libraryNames.entrySet()) {
      if (!library.getKey().equals("sr.pago.sdk")) {
        writeR(target.resolve("generated-sources/r"), library.getKey(), library.getValue(), merged);
      }
    }

    // Robolectric looks for this file at com/android/tools/test_config.properties. The paths are
    // written absolute, so they hold whatever the test's working directory is.
    Path config = target.resolve("generated-test-resources/com/android/tools/test_config.properties");
    Files.createDirectories(config.getParent());
    Files.writeString(config, "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
        + "\nandroid_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath()
        + "\nandroid_custom_package=sr.pago.sdk\n");
  }

  private static List<Path> aars(Path list) throws IOException {
    List<Path> aars = new ArrayList<>();
    // The list holds paths joined by the platform path separator (":" or ";"). trim drops the
    // trailing newline and empty pieces are skipped, so an empty file gives an empty list.
    for (String path : Files.readString(list).trim().split(java.io.File.pathSeparator)) {
      if (!path.isEmpty()) {
        aars.add(Paths.get(path));
      }
    }
    return aars;
  }

  /** Copies the aar's classes.jar and libs/*.jar contents into the given class folder. */
  private static void unpackClasses(Path aar, Path classes) throws IOException {
    // The stamp is written only after every entry is copied, so an aar whose unpacking failed
    // partway is unpacked again on the next run.
    Path stamp = classes.resolve("META-INF/aars/" + aar.getFileName());
    if (Files.exists(stamp)) {
      return;
    }
    try (ZipFile zip = new ZipFile(aar.toFile())) {
      for (ZipEntry entry : zip.stream().toList()) {
        String name = entry.getName();
        if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
          try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry))) {
            for (ZipEntry inner; (inner = jar.getNextEntry()) != null; ) {
              String innerName = inner.getName();
              // Manifest and .SF signature entries are skipped. A class at the same path in a
              // later jar replaces the earlier copy because of REPLACE_EXISTING.
              if (inner.isDirectory() || innerName.endsWith("MANIFEST.MF") || innerName.endsWith(".SF")) {
                continue;
              }
              Path out = classes.resolve(innerName);
              Files.createDirectories(out.getParent());
              Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
          }
        }
      }
    }
    Files.createDirectories(stamp.getParent());
    Files.writeString(stamp, "");
  }

  /** Extracts res/ and R.txt of the aar, rewritten for aapt v1; returns the aar's package or null. */
  private static String unpackResources(Path aar, Path dir) throws IOException {
    String pkg = null;
    // XML under res/ is kept in memory, sorted by path, until the macros of all files are known.
    // Other resource files are copied at once.
    Map<String, String> files = new TreeMap<>();
    try (ZipFile zip = new ZipFile(aar.toFile())) {
      for (ZipEntry entry : zip.stream().toList()) {
        String name = entry.getName();
        if (entry.isDirectory()) {
          continue;
        }
        if (name.equals("AndroidManifest.xml")) {
          // Only the first package attribute found counts; a manifest without one leaves pkg null.
          Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, entry));
          pkg = m.find() ? m.group(1) : null;
        } else if (name.equals("R.txt")) {
          write(dir.resolve(name), read(zip, entry));
        } else if (name.startsWith("res/") && !newerThanV29(name)) {
          if (name.endsWith(".xml")) {
            files.put(name, read(zip, entry));
          } else {
            Path out = dir.resolve(name);
            Files.createDirectories(out.getParent());
            try (InputStream in = zip.getInputStream(entry)) {
              Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
          }
        }
      }
    }
    // Definitions from every XML file are collected first, so a reference resolves even in a file
    // other than the one defining it. A later definition of the same name wins.
    Map<String, String> macros = new LinkedHashMap<>();
    Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
    for (String text : files.values()) {
      Matcher m = macro.matcher(text);
      while (m.find()) {
        macros.put(m.group(1), m.group(2).trim());
      }
    }
    for (Map.Entry<String, String> file : files.entrySet()) {
      // Definitions are removed, then each reference is replaced by the macro's text, both as
      // element content (followed by "<") and as a whole quoted attribute value.
      String text = macro.matcher(file.getValue()).replaceAll("");
      for (Map.Entry<String, String> m : macros.entrySet()) {
        text = text.replace("@macro/" + m.getKey() + "<", m.getValue() + "<")
            .replace("\"@macro/" + m.getKey() + "\"", "\"" + m.getValue() + "\"");
      }
      // For example, <id name="a"/> becomes <item type="id" name="a"/>, and <dimen
      // name="b">50%</dimen> becomes a dimen item. The format is stripped from android: attr
      // declarations whichever attribute comes first, and the android:lStar declaration is
      // removed.
      if (file.getKey().startsWith("res/values")) {
        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
            .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>")
            .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
            .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
            .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
      } else {
        // Outside values folders, every @id reference becomes @+id, so aapt creates an id even
        // where no file defines it.
        text = text.replace("=\"@id/", "=\"@+id/");
      }
      write(dir.resolve(file.getKey()), text);
    }
    return pkg;
  }

  private static boolean newerThanV29(String name) {
    // Only the first folder under res/ is tested. res/drawable-v31/ and res/values-night-v30/ give
    // true; res/values-v29/ and res/layout/ give false.
    Matcher m = Pattern.compile("^res/[^/]*-v(\\d+)(-[^/]*)?/").matcher(name);
    return m.find() && Integer.parseInt(m.group(1)) >= 30;
  }

  /** Writes a library's R.java with its own names and the merged ids; unresolved names are left out. */
  private static void writeR(Path gen, String pkg, List<String> names, Map<String, String> merged)
      throws IOException {
    Map<String, Set<String>> byType = new TreeMap<>();
    for (String line : names) {
      String[] parts = line.split(" ", 4);
      // Malformed lines are skipped, and so is any name missing from the merged table, since there
      // is no final id to give it.
      if (parts.length < 4) {
        continue;
      }
      String mergedLine = merged.get(parts[1] + " " + parts[2]);
      if (mergedLine == null) {
        continue;
      }
      // The field is built from the merged line, so it carries aapt's final value. The
      // LinkedHashSet drops a name listed twice by aars sharing a package and keeps first-seen
      // order.
      byType.computeIfAbsent(parts[1], k -> new LinkedHashSet<>()).add(field(mergedLine));
      // For androidx.core, the styleable index ColorStateListItem_lStar is also written under the
      // name ColorStateListItem_android_lStar, with the same value.
      if (pkg.equals("androidx.core") && parts[2].equals("ColorStateListItem_lStar")) {
        byType.get(parts[1]).add(field(mergedLine).replace("ColorStateListItem_lStar", "ColorStateListItem_android_lStar"));
      }
    }
    // The TreeMap makes the nested type classes come out in alphabetical order, e.g. attr before
    // id before styleable.
    StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
    for (Map.Entry<String, Set<String>> type : byType.entrySet()) {
      java.append("  public static final class ").append(type.getKey()).append(" {\n");
      for (String field : type.getValue()) {
        java.append("    ").append(field).append("\n");
      }
      java.append("  }\n");
    }
    java.append("}\n");
    write(gen.resolve(pkg.replace('.', '/') + "/R.java"), java.toString());
  }

  private static String field(String line) {
    String[] parts = line.split(" ", 4);
    // "int[] styleable Foo { 0x1, 0x2 }" becomes "public static int[] Foo = {0x1, 0x2};" and "int
    // id title 0x7f080001" becomes "public static int title = 0x7f080001;".
    return "public static " + parts[0] + " " + parts[2] + " = " + parts[3].replace("{ ", "{").replace(" }", "}") + ";";
  }

  private static String read(ZipFile zip, ZipEntry entry) throws IOException {
    try (InputStream in = zip.getInputStream(entry)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static void write(Path path, String text) throws IOException {
    // Parent folders are created first, so callers can write into subfolders that don't exist yet.
    Files.createDirectories(path.getParent());
    Files.writeString(path, text);
  }
}
