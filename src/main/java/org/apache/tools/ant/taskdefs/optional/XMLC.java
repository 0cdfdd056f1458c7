/*
 * Compiles markup files into Java classes by running the XMLC compiler in process, once for each
 * file that is out of date. Setters and create methods gather the source paths, destination,
 * classpath, parser and options. execute checks the source and destination settings and scans each
 * source directory with the inherited include and exclude patterns. scanDir then queues each file
 * with the configured extension whose expected class file is older or missing. Each queued file
 * gets its own argument array, built from the shared settings plus a class name derived from the
 * file name.
 */
package org.apache.tools.ant.taskdefs.optional;

import java.io.File;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;

/**
 * Runs the XMLC compiler from a build file.
 */
public class XMLC extends MatchingTask {

    private Path src;
    private File destDir;
    private Path classpath;
    private String parser;

    private boolean methods = false;
    private boolean info = false;
    private String options;
    private String ext = "html";
    private String destPackage;

    /**
     * Holds the absolute source paths queued by scanDir; resetFileLists empties it at the start of
     * each execute, so a second run does not recompile files queued by the first.
     */
    protected Vector compileList = new Vector();

    /**
     * Lazily creates the path for a nested classpath element; setClasspath appends to the same
     * object once it exists.
     */
    public Path createClasspath() {
        if (this.classpath == null) {
            this.classpath = new Path(project);
        }
        return this.classpath;
    }

    public Path createSrc() {
        if (this.src == null) {
            this.src = new Path(project);
        }
        return this.src;
    }

    public void execute() throws BuildException {

        if (src == null) {
            throw new BuildException("srcdir attribute must be set!");
        }

        String[] list = src.list();
        // A source path that lists no entries is rejected with the same message as a missing one.
        if (list.length == 0) {
            throw new BuildException("srcdir attribute must be set!");
        }

        if (destDir == null) {
            throw new BuildException("destdir attribute must be set!");
        }

        // Must run before the scanning loop, because scanDir only appends to the list.
        resetFileLists();

        for (int i = 0; i < list.length; i++) {
            File srcDir = project.resolveFile(list[i]);
            if (!srcDir.exists()) {
                throw new BuildException("srcdir "
                        + srcDir.getPath()
                        + " does not exist!");
            }

            DirectoryScanner ds = this.getDirectoryScanner(srcDir);
            String[] files = ds.getIncludedFiles();

            scanDir(srcDir, destDir, files);
        }

        int fileNum = compileList.size();
        if (fileNum > 0) {
            log("Compiling "
                    + fileNum + " source files to "
                    + destDir);

            for (int i = 0; i < compileList.size(); i++) {
                String arg = (String) compileList.elementAt(i);

                /* Construct the command line for the compiler */
                String baseName = arg.substring(0, arg.lastIndexOf('.'));
                String ext = arg.substring(arg.lastIndexOf('.') + 1);
                // The local ext shadows the field and keeps the file's real extension. For
                // "/src/pages/Index.html" this gives baseName "Index" and ext "html", so the class
                // becomes "IndexHTML", or "com.x.IndexHTML" when the package is "com.x".
                baseName = baseName.substring(baseName.lastIndexOf(File.separator) + 1);

                /* to build the command line argument for the compiler */
                Vector args = new Vector();

                if (parser != null) {
                    args.addElement("-parser");
                    args.addElement(parser);
                }
                if (methods) {
                    args.addElement("-methods");
                }
                if (info) {
                    args.addElement("-info");
                }
                if (options != null) {
                    // Options are split on whitespace only, so a value containing spaces is passed
                    // as separate arguments.
                    StringTokenizer optsTok = new StringTokenizer(options);
                    while (optsTok.hasMoreTokens()) {
                        args.addElement(optsTok.nextToken());
                    }
                }
                if (classpath != null) {
                    args.addElement("-classpath");
                    args.addElement(classpath.toString());
                }
                args.addElement("-d");
                // The destination is always passed as an absolute path.
                args.addElement(destDir.getAbsolutePath());
                if (destPackage != null) {
                    args.addElement("-class");
                    args.addElement(destPackage + "." + baseName + ext.toUpperCase());
                } else {
                    args.addElement("-class");
                    args.addElement(baseName + ext.toUpperCase());
                }
                // The source file is always the last argument, after every flag.
                args.addElement(arg);

                log("Compilation args: " + args.toString(), Project.MSG_VERBOSE);

                /* Construct an exact-size array for the arguments */
                String[] argarray = new String[args.size()];
                for (int j = 0; j < args.size(); j++) {
                    argarray[j] = (String) args.elementAt(j);
                }

                log("Compiling: " + arg);

                /* Use the XMLC compiler */
                new org.enhydra.xml.xmlc.commands.xmlc.XMLC().compileHandleErrors(argarray);
            }
        }
    }

    protected void resetFileLists() {
        compileList.removeAllElements();
    }

    protected void scanDir(File srcDir, File destDir, String files[]) {
        // The current time is read once per scan and used only for the future-timestamp warning
        // below.
        long now = (new Date()).getTime();

        for (int i = 0; i < files.length; i++) {
            File srcFile = new File(srcDir, files[i]);

            // The match is case-sensitive and needs a dot before the configured extension; with
            // the default "html", a file named "page.HTML" is skipped.
            if (files[i].endsWith("." + ext)) {
                String theclass = files[i].substring(0, files[i].lastIndexOf('.'));
                String ext = files[i].substring(files[i].lastIndexOf('.') + 1).toUpperCase();
                String dirPrefix = "";
                if (this.destPackage != null) {
                    // Package dots become directory separators, so "com.x" gives the prefix
                    // "com/x/" on Unix.
                    dirPrefix = (this.destPackage.replace('.', File.separatorChar)) +
                            File.separator;
                }
                // Rebuilds the name execute passes with -class, e.g.
                // destDir/com/x/IndexHTML.class. The freshness check depends on these two names
                // staying in step.
                File clazzFile = new File(destDir, dirPrefix + theclass + ext +
                        ".class");

// Get the last modified dates of the source and the associated class file
                long srcTimestamp = srcFile.lastModified();
                // File.lastModified returns 0 for a missing file, so a source with no class file
                // yet is always queued.
                long clazzTimestamp = clazzFile.lastModified();

// Sanity check on the last modified dates
                if (srcTimestamp > now) {
                    log("Warning: file modified in the future: " +
                            files[i], Project.MSG_WARN);
                }

// If the source file is newer than the compiled class then compile it.
                if (srcTimestamp > clazzTimestamp) {
                    // Only files newer than their class file are queued; a file with an equal
                    // timestamp is treated as up to date.
                    compileList.addElement(srcFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Repeated calls merge into one path instead of replacing the earlier one.
     */
    public void setClasspath(Path classpath) {
        if (this.classpath == null) {
            this.classpath = classpath;
        } else {
            this.classpath.append(classpath);
        }
    }

    public void setDestdir(File destDir) {
        this.destDir = destDir;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setInfo(boolean info) {
        this.info = info;
    }

    public void setMethods(boolean methods) {
        this.methods = methods;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void setPackage(String destPackage) {
        this.destPackage = destPackage;
    }

    public void setParser(String parser) {
        this.parser = parser;
    }

    /**
     * Like setClasspath, later source paths are appended, and execute scans every listed
     * directory.
     */
    public void setSrcdir(Path srcDir) {
        if (src == null) {
            src = srcDir;
        } else {
            src.append(srcDir);
        }
    }

}
