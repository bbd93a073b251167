/*
 * Checks the conversion of project control files from version 0 to version 1 of the serialized
 * project record, its pairing with the permissions validation, and the restore of converted files
 * when another control file cannot be read. setUp writes one version 0 file through the compiled
 * v0 class and one version 1 file with the current class, both under user ana, so each run sees
 * mixed versions.
 */
package validations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static validations.ValidatorTestSupport.readObject;
import static validations.ValidatorTestSupport.run;
import static validations.ValidatorTestSupport.write;
import static validations.ValidatorTestSupport.writeObject;

import csbase.logic.CommonProjectInfo;
import csbase.logic.ProjectPermissions;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrjInfoValidationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File projects;

    private File oldInfo;

    private File currentInfo;

    @Before
    public void setUp() throws Exception {
        projects = tmp.newFolder("prj");
        oldInfo = writeVersion0(new File(projects, "ana/old.csbase_project_info"));
        CommonProjectInfo info = new CommonProjectInfo();
        info.getAttributes().put("IS_PUBLIC", Boolean.FALSE);
        currentInfo = writeObject(new File(projects, "ana/new.csbase_project_info"), info);
    }

    /** Define uma classe a partir dos seus bytes. */
    private static final class ResourceLoader extends ClassLoader {
        /**
         * A fresh loader has its own namespace, so this second class named
         * csbase.logic.CommonProjectInfo can live beside the version 1 class the tests use.
         */
        Class<?> define(byte[] bytes) {
            return defineClass("csbase.logic.CommonProjectInfo", bytes, 0, bytes.length);
        }
    }

    /** Grava um registro da versão 0 com IS_PUBLIC=true, como o servidor antigo. */
    @SuppressWarnings("unchecked")
    private static File writeVersion0(File file) throws Exception {
        URL resource = PrjInfoValidation.class
                .getResource("/validations/resources/CommonProjectInfo.v0.class");
        Class<?> c = new ResourceLoader()
                .define(Files.readAllBytes(Paths.get(resource.toURI())));
        Object info = c.newInstance();
        ((Map<String, Object>) c.getMethod("getAttributes").invoke(info))
                .put("IS_PUBLIC", Boolean.TRUE);
        // The stream records the class name with serialVersionUID 0, which the version 1 class (1)
        // cannot read, so CommonProjectInfo can only read this file after conversion.
        return writeObject(file, info);
    }

    private Validator validator() throws Exception {
        return ValidatorTestSupport.validator(tmp.getRoot(), false,
                "ProjectService.directory", projects.getPath());
    }

    @Test
    public void convertsVersion0AndKeepsVersion1() throws Exception {
        byte[] current = Files.readAllBytes(currentInfo.toPath());

        assertEquals(0, run(validator(), "PrjInfoValidation"));

        CommonProjectInfo info = (CommonProjectInfo) readObject(oldInfo);
        assertEquals(Boolean.TRUE, info.getAttribute("IS_PUBLIC"));
        // Byte equality shows that a file already in version 1 is not rewritten.
        assertArrayEquals(current, Files.readAllBytes(currentInfo.toPath()));
    }

    @Test
    public void convertedProjectGetsItsPermissions() throws Exception {
        assertEquals(0, run(validator(), "PrjInfoValidation", "PrjPermsValidation"));

        CommonProjectInfo info = (CommonProjectInfo) readObject(oldInfo);
        // With IS_PUBLIC true carried over by the conversion, the permissions step run right after
        // it sets ALL_RW.
        assertEquals(ProjectPermissions.SharingType.ALL_RW,
                ProjectPermissions.getSharingType(info));
    }

    @Test
    public void unreadableControlFileFailsAndIsRolledBack() throws Exception {
        byte[] before = Files.readAllBytes(oldInfo.toPath());
        // This garbage file makes the run fail, and since this validator is not validate-only,
        // ana's already converted file is restored from its backup.
        write(new File(projects, "bob/bad.csbase_project_info"), "lixo");

        assertEquals(1, run(validator(), "PrjInfoValidation"));

        assertArrayEquals(before, Files.readAllBytes(oldInfo.toPath()));
    }
}
