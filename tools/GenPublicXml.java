/*
 * Reads both R.java files into one sorted map from type/name to id, then either writes resource
 * XML from it or checks aapt's output against it, depending on the first argument. In gen mode the
 * map is crossed with the names found under src/main/res, so public.xml pins ids only for
 * resources that exist, while every id entry of R goes into ids.xml. In verify mode each int line
 * of R.txt is looked up in the map, and mismatches are printed and end in a nonzero exit.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Keeps aapt's resource ids equal to the ids in the project's R.java files.
 * gen:    writes target/generated-res/values/public.xml (for resources src/main/res defines) and ids.xml.
 * verify: fails when target/aapt-r/R.txt gives a resource another id than R.java.
 */
public class GenPublicXml {
    static final String[] R_FILES = {
            "src/main/java/cz/dorvezo/softphone/R.java",
            "src/main/java/cz/dorvezo/libsoftphone/R.java"};
    static final Pattern CLASS = Pattern.compile("class\\s+(\\w+)");
    /**
     * Several declarations on one line all match, e.g. "int a=0x7f010000, b=5;" yields a and b.
     */
    static final Pattern FIELD = Pattern.compile("(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*[,;]");
    /**
     * The optional group skips attributes before name, so only those after it land in group 3;
     * readRes therefore searches the whole tag for type.
     */
    static final Pattern VALUE = Pattern.compile("<(\\w[\\w-]*)\\s+(?:[^>]*\\s)?name=\"([^\"]+)\"([^>]*)>");
    static final Pattern TYPE = Pattern.compile("type=\"(\\w+)\"");

    public static void main(String[] args) throws IOException {
        Map<String, Integer> r = readR();
        if (args.length > 0 && args[0].equals("verify")) {
            verify(r);
        } else {
            generate(r);
        }
    }

    /** type/name (R names, '_' for '.') to id, from both R.java files. */
    static Map<String, Integer> readR() throws IOException {
        Map<String, Integer> ids = new TreeMap<>();
        for (String file : R_FILES) {
            String type = null;
            for (String line : Files.readAllLines(Paths.get(file))) {
                Matcher c = CLASS.matcher(line);
                // Any nested class other than R sets the type for the fields after it, e.g. "class
                // string" gives string/…; lines before the first one are skipped while type is
                // null.
                if (c.find() && !c.group(1).equals("R")) {
                    type = c.group(1);
                }
                if (type == null || type.equals("styleable") || line.contains("int[]")) {
                    continue;
                }
                Matcher f = FIELD.matcher(line);
                while (f.find()) {
                    String v = f.group(2);
                    // Unsigned parsing lets hex ids of 0x80000000 and above become negative ints
                    // instead of throwing.
                    int id = v.startsWith("0x") ? Integer.parseUnsignedInt(v.substring(2), 16) : Integer.parseInt(v);
                    Integer old = ids.put(type + "/" + f.group(1), id);
                    // Comparing Integer with int unboxes, so this compares values; one key in both
                    // files must carry one id.
                    if (old != null && old != id) {
                        throw new IllegalStateException("R files disagree on " + type + "/" + f.group(1));
                    }
                }
            }
        }
        return ids;
    }

    /** type/name (resource names) that src/main/res defines. */
    static Set<String> readRes() throws IOException {
        Set<String> defined = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/res"))) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Qualifiers are dropped from the folder, so drawable-hdpi counts as drawable, and
                // the name ends at the first dot: icon.9.png gives drawable/icon.
                String dir = p.getParent().getFileName().toString().split("-")[0];
                String file = p.getFileName().toString();
                if (!dir.equals("values")) {
                    defined.add(dir + "/" + file.substring(0, file.indexOf('.')));
                    continue;
                }
                Matcher m = VALUE.matcher(new String(Files.readAllBytes(p), "UTF-8"));
                while (m.find()) {
                    String tag = m.group(1);
                    // string-array and integer-array become array; an item takes its type
                    // attribute and is skipped without one.
                    String type = tag.endsWith("-array") ? "array" : tag;
                    if (tag.equals("item")) {
                        Matcher t = TYPE.matcher(m.group(3) + m.group(0));
                        if (!t.find()) {
                            continue;
                        }
                        type = t.group(1);
                    }
                    // declare-styleable and public tags define no resource of their own.
                    if (!type.equals("declare-styleable") && !type.equals("public")) {
                        defined.add(type + "/" + m.group(2));
                    }
                }
            }
        }
        return defined;
    }

    static void generate(Map<String, Integer> r) throws IOException {
        Set<String> defined = readRes();
        Map<String, String> rName = new TreeMap<>();
        for (String d : defined) {
            // R names have '_' where resource names have '.', so style/Theme.App is keyed as
            // style/Theme_App.
            rName.put(d.replace('.', '_'), d);
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Integer> e : r.entrySet()) {
            String[] tn = e.getKey().split("/");
            // An id key is used as it stands, since ids.xml declares it; other keys get a public
            // entry only when res defines them, else res is null.
            String res = tn[0].equals("id") ? e.getKey() : rName.get(e.getKey());
            if (tn[0].equals("id")) {
                ids.append("  <item type=\"id\" name=\"").append(tn[1]).append("\"/>\n");
            }
            if (res != null) {
                // The id is padded to eight hex digits, e.g. 0x7f010000.
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n",
                        tn[0], res.substring(res.indexOf('/') + 1), e.getValue()));
            }
        }
        Path out = Paths.get("target/generated-res/values");
        Files.createDirectories(out);
        Files.write(out.resolve("public.xml"), (pub + "</resources>\n").getBytes("UTF-8"));
        Files.write(out.resolve("ids.xml"), (ids + "</resources>\n").getBytes("UTF-8"));
    }

    static void verify(Map<String, Integer> r) throws IOException {
        int bad = 0;
        for (String line : Files.readAllLines(Paths.get("target/aapt-r/R.txt"))) {
            // Limit 4 keeps the value whole; int[] lines fail the "int" test and are skipped.
            String[] f = line.split(" ", 4);
            if (f.length < 4 || !f[0].equals("int") || f[1].equals("styleable")) {
                continue;
            }
            String key = f[1] + "/" + f[2];
            Integer want = r.get(key);
            int got = Integer.parseUnsignedInt(f[3].substring(2), 16);
            if (want == null || want != got) {
                System.err.println("resource id differs from R.java: " + key + " " + f[3]
                        + (want == null ? " (not in R.java)" : String.format(" (R.java: 0x%08x)", want)));
                bad++;
            }
        }
        // Every mismatch is printed before exiting with 1, so the build fails with the full list.
        if (bad > 0) {
            System.exit(1);
        }
    }
}
