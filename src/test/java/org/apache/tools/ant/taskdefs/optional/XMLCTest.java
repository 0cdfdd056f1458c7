/*
 * Each test writes a build.xml into a fresh temporary folder that declares the xmlc task and puts
 * the given element in one target, then runs that target through BuildFileRule. Checks are made on
 * the collected log, on the class files the task leaves under destdir, and on the BuildException
 * message. The pages() helper supplies the source files, and run() points basedir at the temporary
 * folder so that relative paths in the element resolve there.
 */
package org.apache.tools.ant.taskdefs.optional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the task from a build file in a temporary folder, as Ant itself does.
 */
public class XMLCTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public BuildFileRule build = new BuildFileRule();

    private File file(String name) {
        return new File(tmp.getRoot(), name);
    }

    /**
     * Parent folders are made first so that nested names such as s4/skip.html can be written; each
     * page holds only its own name inside a p element.
     */
    private void pages(String... names) throws IOException {
        for (String name : names) {
            file(name).getParentFile().mkdirs();
            Files.write(file(name).toPath(), ("<p>" + name + "</p>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Runs the given xmlc element and returns the log up to verbose level. */
    private String run(String xmlc) throws IOException {
        // Ant takes its basedir from this system property, which Maven sets to the project.
        System.setProperty("basedir", tmp.getRoot().getPath());
        // The caller's element is inserted verbatim inside the target, so its attributes and
        // nested elements reach the task unchanged.
        Files.write(file("build.xml").toPath(), ("<project default='run'><taskdef name='xmlc'"
                + " classname='" + XMLC.class.getName() + "'/><target name='run'>" + xmlc
                + "</target></project>").getBytes(StandardCharsets.UTF_8));
        build.configureProject(file("build.xml").getPath(), Project.MSG_VERBOSE);
        build.executeTarget("run");
        return build.getFullLog();
    }

    @Test
    public void compilesEveryPageIntoItsClass() throws IOException {
        pages("src/index.html", "src/about.html", "src/notes.txt");
        String log = run("<xmlc srcdir='src' destdir='out' package='a.b'/>");
        // Only the two .html pages count, so notes.txt is skipped; index.html becomes class
        // indexHTML under a/b because package is a.b.
        assertTrue(log, log.contains("Compiling 2 source files to " + file("out")));
        assertTrue(file("out/a/b/indexHTML.class").isFile());
        assertTrue(file("out/a/b/aboutHTML.class").isFile());
        assertEquals("", build.getError());
    }

    @Test
    public void compilesOnlyPagesNewerThanTheirClass() throws IOException {
        pages("src/index.html", "src/about.html");
        String task = "<xmlc srcdir='src' destdir='out'/>";
        run(task);
        // The second run finds every class newer than its page and compiles nothing.
        assertFalse(run(task).contains("Compiling"));

        // Setting the class ten seconds older than its page makes only index.html stale, so
        // exactly one file is recompiled.
        file("out/indexHTML.class").setLastModified(file("src/index.html").lastModified() - 10000);
        String log = run(task);
        assertTrue(log, log.contains("Compiling 1 source files"));
        assertTrue(log, log.contains("Compiling: " + file("src/index.html")));

        // A timestamp one hour ahead should make the task log the future-modification warning,
        // which names the page by its file name only.
        file("src/about.html").setLastModified(System.currentTimeMillis() + 3600000);
        assertTrue(run(task).contains("Warning: file modified in the future: about.html"));
    }

    @Test
    public void passesSettingsToTheCompiler() throws IOException {
        pages("src/a.html", "src/a.xml");
        // With ext='xml' only a.xml is compiled, giving class p.aXML. The padded options string is
        // expected to split into -keep and -verbose. The classpath attribute and the two nested
        // classpath elements are expected to join in that order, each resolved against the
        // temporary folder.
        String log = run("<xmlc srcdir='src' destdir='out' package='p' ext='xml' parser='xerces'"
                + " methods='true' info='true' options=' -keep  -verbose ' classpath='lib1'>"
                + "<classpath path='lib2'/><classpath path='lib3'/></xmlc>");
        String cp = file("lib1") + File.pathSeparator + file("lib2") + File.pathSeparator + file("lib3");
        assertTrue(log, log.contains("Compilation args: [-parser, xerces, -methods, -info, -keep,"
                + " -verbose, -classpath, " + cp + ", -d, " + file("out") + ", -class, p.aXML, "
                + file("src/a.xml") + "]"));
        assertTrue(log, log.contains("Compiling 1 source files"));
        assertTrue(file("out/p/aXML.class").isFile());
    }

    @Test
    public void scansEverySourceFolder() throws IOException {
        pages("s1/a.html", "s2/b.html", "s3/c.html", "s4/d.html", "s4/skip.html");
        // Two folders come from the colon-separated srcdir and two from nested src elements. The
        // excludes pattern drops skip.html, which leaves four pages.
        String log = run("<xmlc srcdir='s1:s2' destdir='out' excludes='skip.*'>"
                + "<src path='s3'/><src path='s4'/></xmlc>");
        assertTrue(log, log.contains("Compiling 4 source files"));
        for (String name : new String[] {"a", "b", "c", "d"}) {
            assertTrue(name, file("out/" + name + "HTML.class").isFile());
        }
    }

    @Test
    public void stopsTheBuildOnMistakes() throws IOException {
        // An empty srcdir fails the same way as a missing one; the last case expects the
        // nonexistent folder in the message as an absolute path under the temporary folder.
        String[][] cases = {
            {"<xmlc destdir='out'/>", "srcdir attribute must be set!"},
            {"<xmlc srcdir='' destdir='out'/>", "srcdir attribute must be set!"},
            {"<xmlc srcdir='.'/>", "destdir attribute must be set!"},
            {"<xmlc srcdir='none' destdir='out'/>", "srcdir " + file("none") + " does not exist!"},
        };
        for (String[] c : cases) {
            try {
                run(c[0]);
                // fail throws AssertionError, which the catch below does not take, so a build that
                // succeeds ends the test.
                fail(c[0]);
            } catch (BuildException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }
}
