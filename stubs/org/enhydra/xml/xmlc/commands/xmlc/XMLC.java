/*
 * Stand-in for the XMLC compiler, which no package registry serves. It compiles a page into a
 * class of the given name that holds the page's text as a string constant. To use the real
 * compiler, put its jar ahead of this one on Ant's class path.
 */
package org.enhydra.xml.xmlc.commands.xmlc;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

/**
 * The real XMLC compiler produces a class that builds the page's DOM; this stub's class only holds
 * the raw text, so tests here can check which class files appear but not what they contain.
 */
public class XMLC {

    /**
     * Compiles the page named by the last argument; reads -d, -class and -classpath and leaves
     * every other flag unused. Failures are printed to System.err.
     */
    public void compileHandleErrors(String[] args) {
        String page = args[args.length - 1];
        String destDir = null;
        String className = null;
        String classpath = null;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("-d")) {
                destDir = args[++i];
            } else if (args[i].equals("-class")) {
                className = args[++i];
            } else if (args[i].equals("-classpath")) {
                classpath = args[++i];
            }
        }
        try {
            String text = new String(Files.readAllBytes(Paths.get(page)), StandardCharsets.UTF_8);
            int dot = className.lastIndexOf('.');
            String simpleName = className.substring(dot + 1);
            StringBuilder java = new StringBuilder();
            if (dot > 0) {
                java.append("package ").append(className, 0, dot).append(";\n");
            }
            java.append("public class ").append(simpleName)
                    .append(" {\n    public static final String DOCUMENT = \"");
            // Escapes keep the source plain ASCII; three-digit octal ones cannot run into a digit.
            for (char c : text.toCharArray()) {
                java.append(c > '~' ? String.format("\\u%04x", (int) c)
                        : c < ' ' || c == '"' || c == '\\' ? String.format("\\%03o", (int) c)
                        : String.valueOf(c));
            }
            java.append("\";\n}\n");

            Path tmpDir = Files.createTempDirectory("xmlc");
            Path source = tmpDir.resolve(simpleName + ".java");
            Files.write(source, java.toString().getBytes(StandardCharsets.US_ASCII));
            Files.createDirectories(Paths.get(destDir));
            List<String> javac = new ArrayList<String>(Arrays.asList("-d", destDir, source.toString()));
            if (classpath != null) {
                javac.addAll(0, Arrays.asList("-classpath", classpath));
            }
            int result = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                    javac.toArray(new String[0]));
            Files.delete(source);
            Files.delete(tmpDir);
            if (result != 0) {
                System.err.println("XMLC: " + page + " could not be compiled");
            }
        } catch (Exception e) {
            System.err.println("XMLC: " + page + ": " + e);
        }
    }
}
