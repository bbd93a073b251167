/*
 * Checks the locked projects file rewrite: separators after the user name become semicolons, while
 * a line with an unknown ending fails the validation and leaves the file unchanged.
 */
package validations;

import static org.junit.Assert.assertEquals;
import static validations.ValidatorTestSupport.read;
import static validations.ValidatorTestSupport.run;
import static validations.ValidatorTestSupport.write;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrjLockedInfoValidationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Validator validator(File projects) throws Exception {
        return ValidatorTestSupport.validator(tmp.getRoot(), false,
                "ProjectService.directory", projects.getPath());
    }

    @Test
    public void convertsSeparatorsAfterTheUser() throws Exception {
        File projects = tmp.newFolder("prj");
        // The first line uses slashes after the user and is converted; the second already uses
        // semicolons and must stay as it is.
        File locked = write(new File(projects, "locked_projects.csbase"),
                "ana/proj1/x/\nbob/p;q;\n");

        assertEquals(0, run(validator(projects), "PrjLockedInfoValidation"));
        assertEquals("ana/proj1;x;\nbob/p;q;\n", read(locked));
    }

    @Test
    public void lineWithUnknownEndingIsAnError() throws Exception {
        File projects = tmp.newFolder("prj");
        // bob/p ends with neither separator, so the validation rejects the file instead of
        // rewriting part of it.
        String text = "ana/proj1/x/\nbob/p\n";
        File locked = write(new File(projects, "locked_projects.csbase"), text);
        AbstractValidation validation = new PrjLockedInfoValidation();

        assertEquals(1, run(validator(projects), validation));
        assertEquals(AbstractValidation.Status.VALIDATION_ERROR, validation.getStatus());
        assertEquals(text, read(locked));
    }
}
