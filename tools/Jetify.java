/*
 * Converts support-library artifacts to androidx with Jetifier, then unpacks AARs and jars into a
 * resource tree and a flat classes tree. Files of the optional third directory are transformed
 * into the AAR directory first, so the unpacking loop sees the converted copies. Each AAR gets a
 * sibling folder named without its extension, while its class jars, and every plain jar, are
 * unzipped into the classes directory.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/** Build step. Args: AAR_DIR CLASSES_DIR [JETIFY_DIR]. Converts each file of JETIFY_DIR to androidx
 *  into AAR_DIR; unpacks each AAR of AAR_DIR to AAR_DIR/NAME and the classes of every AAR
 *  (classes.jar, libs/*.jar) and plain jar there into CLASSES_DIR. */
public class Jetify {
    public static void main(String[] args) throws IOException {
        File aars = new File(args[0]), classes = new File(args[1]);
        if (args.length > 2) {
            Set<FileMapping> files = new HashSet<>();
            // Each output keeps its input's file name inside AAR_DIR.
            for (File f : new File(args[2]).listFiles()) files.add(new FileMapping(f, new File(aars, f.getName())));
            Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true,
                    false, true, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS()).transform2(files, true, false);
        }
        File[] files = aars.listFiles();
        // listFiles gives null when AAR_DIR is not a readable directory, and then nothing is
        // unpacked.
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            if (name.endsWith(".jar")) {
                try (InputStream in = new FileInputStream(f)) { unzip(in, classes); }
            } else if (name.endsWith(".aar")) {
                // For example "foo.aar" loses its last four characters and becomes folder "foo".
                File dir = new File(aars, name.substring(0, name.length() - 4));
                try (ZipFile zip = new ZipFile(f)) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        if (e.isDirectory()) continue;
                        try (InputStream in = zip.getInputStream(e)) {
                            // Only jars directly under libs/ match, so "libs/a.jar" is unzipped
                            // but "libs/x/a.jar" is copied as a plain file.
                            if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar")) unzip(in, classes);
                            else copy(in, new File(dir, e.getName()));
                        }
                    }
                }
            }
        }
    }

    static void unzip(InputStream jar, File dir) throws IOException {
        // The caller's try-with-resources closes the underlying stream.
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; )
            if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) copy(zin, new File(dir, e.getName()));
    }

    static void copy(InputStream in, File to) throws IOException {
        // Files.copy would otherwise fail for an entry inside a directory that does not exist yet.
        to.getParentFile().mkdirs();
        Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
