/*
 * Tests for PrjPermsValidation, each run against a fresh temporary folder with a prj directory
 * created in setUp. Each test writes serialized CommonProjectInfo control files under prj through
 * the project helper. It then builds a Validator whose properties point ProjectService.directory
 * at that folder, runs the validation, and checks the return code, the validation status and the
 * rewritten files. The return code is 0 on success and 1 on failure.
 */
package validations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static validations.ValidatorTestSupport.readObject;
import static validations.ValidatorTestSupport.run;
import static validations.ValidatorTestSupport.write;
import static validations.ValidatorTestSupport.writeObject;

import csbase.logic.CommonProjectInfo;
import csbase.logic.ProjectPermissions;
import csbase.logic.ProjectPermissions.SharingType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrjPermsValidationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File projects;

    @Before
    public void setUp() throws Exception {
        projects = tmp.newFolder("prj");
    }

    /**
     * A new properties file is written on each call. validatingOnly is false, so the validation
     * really rewrites the control files.
     */
    private Validator validator() throws Exception {
        return ValidatorTestSupport.validator(tmp.getRoot(), false,
                "ProjectService.directory", projects.getPath());
    }

    private File project(String path, Object... keysAndValues) throws Exception {
        CommonProjectInfo info = new CommonProjectInfo();
        // Arguments are alternating key/value pairs. An odd count fails at i + 1, and a key that
        // is not a String fails the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            info.getAttributes().put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // For example, project("ana/a") stores prj/ana/a.csbase_project_info; writeObject creates
        // the user directory first.
        return writeObject(new File(projects, path + ".csbase_project_info"), info);
    }

    @Test
    public void oldAttributesBecomeSharingType() throws Exception {
        // Three old-format cases are covered. Public plus read-only is expected to become ALL_RO.
        // Non-public with a USERS array becomes PARTIAL. A project without attributes becomes
        // PRIVATE.
        File allRo = project("ana/a", "IS_PUBLIC", Boolean.TRUE, "IS_READ_ONLY", Boolean.TRUE);
        File partial = project("ana/b", "IS_PUBLIC", Boolean.FALSE,
                "USERS", new Object[] { "u1", "u2" });
        File privat = project("bob/c");
        // A user directory holding no control file must not make the run fail.
        tmp.newFolder("prj", "carl");

        assertEquals(0, run(validator(), "PrjPermsValidation"));

        CommonProjectInfo info = (CommonProjectInfo) readObject(allRo);
        assertEquals(SharingType.ALL_RO, ProjectPermissions.getSharingType(info));
        assertFalse(info.getAttributes().containsKey("IS_PUBLIC"));
        assertFalse(info.getAttributes().containsKey("IS_READ_ONLY"));
        info = (CommonProjectInfo) readObject(partial);
        assertEquals(SharingType.PARTIAL, ProjectPermissions.getSharingType(info));
        // The old USERS array turns into a set of read-write users, the read-only set is left
        // empty, and the USERS key itself is removed.
        assertEquals(new HashSet<Object>(Arrays.asList("u1", "u2")),
                info.getAttribute("USERS_RW"));
        assertEquals(Collections.emptySet(), info.getAttribute("USERS_RO"));
        assertFalse(info.getAttributes().containsKey("USERS"));
        info = (CommonProjectInfo) readObject(privat);
        assertEquals(SharingType.PRIVATE, ProjectPermissions.getSharingType(info));
    }

    @Test
    public void emptyControlFileIsAnError() throws Exception {
        // An empty file is not a valid serialized object stream, so reading this control file must
        // fail.
        write(new File(projects, "ana/a.csbase_project_info"), "");
        AbstractValidation validation = new PrjPermsValidation();

        assertEquals(1, run(validator(), validation));
        assertEquals(AbstractValidation.Status.VALIDATION_ERROR, validation.getStatus());
    }

    @Test
    public void rollbackRestoresConvertedProjects() throws Exception {
        // Only ana/a is in the old format and gets converted; bob/c below already carries the new
        // sharing type.
        File old = project("ana/a", "IS_PUBLIC", Boolean.TRUE);
        // The raw bytes are kept so the final check proves the original file was put back byte for
        // byte, not just an equivalent object.
        byte[] before = Files.readAllBytes(old.toPath());
        CommonProjectInfo current = new CommonProjectInfo();
        ProjectPermissions.setSharingType(current, SharingType.PRIVATE);
        writeObject(new File(projects, "bob/c.csbase_project_info"), current);
        write(new File(projects, "locked_projects.csbase"), "ana/a\n");
        AbstractValidation validation = new PrjPermsValidation();

        // The test expects PrjLockedInfoValidation, run after the permissions conversion, to fail
        // on this locked-projects content. That failure forces the already applied conversion to
        // be undone.
        assertEquals(1, run(validator(), validation, new PrjLockedInfoValidation()));
        assertEquals(AbstractValidation.Status.ROLLBACK_OK, validation.getStatus());
        assertArrayEquals(before, Files.readAllBytes(old.toPath()));
    }
}
