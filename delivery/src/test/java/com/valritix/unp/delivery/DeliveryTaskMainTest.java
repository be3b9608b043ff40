/*
 * Runs DeliveryTask's main method in a separate JVM whose working directory is a temporary folder,
 * and checks what it prints for a copied sample document. The child uses the test JVM's java
 * binary and class path, and its stderr goes straight to the test's own.
 */
package com.valritix.unp.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The standalone run: DeliveryTask.main in its own JVM, in a working folder holding D:/22.xml.
 */
public class DeliveryTaskMainTest {

    @Test
    public void printsDocumentWithPackageIdInPlaceOfImportRequest() throws Exception {
        File folder = Files.createTempDirectory("delivery-main").toFile();
        try {
            File input = new File(folder, "D:/22.xml");
            // The relative name resolves under the temporary folder, and mkdirs creates its parent
            // so that Files.copy does not fail on a missing directory.
            input.getParentFile().mkdirs();
            Files.copy(getClass().getResourceAsStream("/import-package.xml"), input.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), DeliveryTask.class.getName()).directory(folder)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Stdout is read to its end before waitFor, so the child cannot block on a full output
            // pipe.
            String out = IOUtils.toString(run.getInputStream(), StandardCharsets.UTF_8);
            assertEquals(0, run.waitFor());
            assertFalse(out.contains("ImportRequest"));
            // Whitespace is stripped first so that line breaks and indentation in the output do
            // not affect the match.
            assertTrue(out.replaceAll("\\s", "").contains("<ns1:PackageID/></msg:RequestMessage>"));
            assertTrue(out.contains("<smev:Sender>"));
        } finally {
            FileUtils.deleteDirectory(folder);
        }
    }
}
