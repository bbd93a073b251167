/*
 * Tests WallTimePropertyValidation on command property files found under each project's .cmds
 * directory. A negative wallTimeSec line is expected to be commented out with its value dropped,
 * while a zero value is kept as it is.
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

public class WallTimePropertyValidationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void negativeWallTimeIsCommentedOut() throws Exception {
        File projects = tmp.newFolder("prj");
        File negative = write(new File(projects, "ana/p1/.cmds/c1/cmd.properties"),
                "nome=c1\nwallTimeSec = -30\n");
        File zero = write(new File(projects, "ana/p1/.cmds/c2/cmd.properties"),
                "wallTimeSec=0\n");

        assertEquals(0, run(ValidatorTestSupport.validator(tmp.getRoot(), false,
                "ProjectService.directory", projects.getPath()),
                "WallTimePropertyValidation"));
        // "wallTimeSec = -30" becomes "# wallTimeSec = ". The value is dropped, the spacing around
        // = is kept, and the other line stays as it was.
        assertEquals("nome=c1\n# wallTimeSec = \n", read(negative));
        // Zero is not negative, so its line is expected to stay unchanged.
        assertEquals("wallTimeSec=0\n", read(zero));
    }
}
