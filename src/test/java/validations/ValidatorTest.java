/*
 * Tests of the Validator's run control using PrjLockedInfoValidation and PrjPermsValidation. setUp
 * rewrites the locked-projects file with OLD_LOCKED before each test. The tests cover
 * validate-only mode, rolling back earlier validations when a later one fails, not reapplying a
 * once-only validation after it succeeded, and refusing a list that contains an unknown name.
 */
package validations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static validations.ValidatorTestSupport.read;
import static validations.ValidatorTestSupport.run;
import static validations.ValidatorTestSupport.write;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidatorTest {

    /**
     * Old-format locked-projects content: one path ending in a slash, followed by a newline.
     */
    private static final String OLD_LOCKED = "ana/proj1/x/\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File projects;

    private File locked;

    @Before
    public void setUp() throws Exception {
        projects = tmp.newFolder("prj");
        locked = write(new File(projects, "locked_projects.csbase"), OLD_LOCKED);
    }

    private Validator validator(boolean validatingOnly) throws Exception {
        return ValidatorTestSupport.validator(tmp.getRoot(), validatingOnly,
                "ProjectService.directory", projects.getPath());
    }

    @Test
    public void validateOnlyChangesNothing() throws Exception {
        // In validate-only mode the run reports 1 for this old content. Even so, the file must
        // stay untouched and no tmp working directory may be created.
        assertEquals(1, run(validator(true), "PrjLockedInfoValidation"));
        assertEquals(OLD_LOCKED, read(locked));
        assertFalse(new File(tmp.getRoot(), "tmp").exists());
    }

    @Test
    public void failureRollsBackEarlierValidations() throws Exception {
        // An empty control file makes the second validation fail, so the changes made by the first
        // one must be rolled back.
        write(new File(projects, "ana/p.csbase_project_info"), "");
        AbstractValidation first = new PrjLockedInfoValidation();
        AbstractValidation second = new PrjPermsValidation();

        assertEquals(1, run(validator(false), first, second));
        assertEquals(AbstractValidation.Status.VALIDATION_ERROR,
                second.getStatus());
        assertEquals(AbstractValidation.Status.ROLLBACK_OK, first.getStatus());
        assertEquals(OLD_LOCKED, read(locked));
    }

    @Test
    public void onceOnlyValidationIsSkippedAfterSuccess() throws Exception {
        assertEquals(0, run(validator(false), "PrjLockedInfoValidation"));
        // After success, the validation's working directory under tmp must not remain.
        assertFalse(new File(tmp.getRoot(), "tmp/PrjLockedInfoValidation")
                .exists());

        // Old content is written back, so a second run returning 0 with the file unchanged shows
        // the validation was not applied again.
        write(locked, OLD_LOCKED);
        assertEquals(0, run(validator(false), "PrjLockedInfoValidation"));
        assertEquals(OLD_LOCKED, read(locked));
    }

    @Test
    public void unknownValidationRunsNothing() throws Exception {
        // An unknown name makes the run return 1, and the known validation listed before it must
        // leave the file unchanged.
        assertEquals(1, run(validator(false), "PrjLockedInfoValidation",
                "NoSuchValidation"));
        assertEquals(OLD_LOCKED, read(locked));
    }
}
