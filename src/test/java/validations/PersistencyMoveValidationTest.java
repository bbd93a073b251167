/*
 * Runs the persistency move validation on a temporary layout and checks where each old directory's
 * content ends up, and that identical old and new paths stop it before any file moves. Both tests
 * share one fixture and differ only in the new directory given to the validator.
 */
package validations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static validations.ValidatorTestSupport.read;
import static validations.ValidatorTestSupport.run;
import static validations.ValidatorTestSupport.write;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistencyMoveValidationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File oldDir;

    private File newDir;

    @Before
    public void setUp() throws Exception {
        oldDir = tmp.newFolder("old");
        // Left uncreated, so the first test shows the move builds the new directory itself.
        newDir = new File(tmp.getRoot(), "new");
        write(new File(oldDir, "a.txt"), "a");
        write(new File(oldDir, "sub/b.txt"), "b");
        write(new File(tmp.getRoot(), "usersdata/ana"), "ana");
        write(new File(tmp.getRoot(), "shared/obj"), "obj");
    }

    private Validator validator(File newPersistency) throws Exception {
        return ValidatorTestSupport.validator(tmp.getRoot(), false,
                "Persistency.newDirectory", newPersistency.getPath(),
                "Persistency.oldDirectory", oldDir.getPath(),
                "SharedObjects.oldDirectory", new File(tmp.getRoot(), "shared").getPath(),
                "UsersData.oldDirectory", new File(tmp.getRoot(), "usersdata").getPath());
    }

    @Test
    public void movesOldLayoutIntoNewDirectory() throws Exception {
        // Users data lands under sga-groups and shared objects under shared-objects, the old
        // persistency content goes to the new root with its subtree, and the old directory is gone
        // afterwards.
        assertEquals(0, run(validator(newDir), "PersistencyMoveValidation"));

        assertEquals("ana", read(new File(newDir, "sga-groups/ana")));
        assertEquals("obj", read(new File(newDir, "shared-objects/obj")));
        assertEquals("a", read(new File(newDir, "a.txt")));
        assertEquals("b", read(new File(newDir, "sub/b.txt")));
        assertFalse(oldDir.exists());
    }

    @Test
    public void sameOldAndNewDirectoryFailsInit() throws Exception {
        AbstractValidation validation = new PersistencyMoveValidation();

        // Passing oldDir as the new directory makes init fail, so run gives 1 and both the nested
        // file and the users data stay in place.
        assertEquals(1, run(validator(oldDir), validation));
        assertEquals(AbstractValidation.Status.INIT_FAILED, validation.getStatus());
        assertTrue(new File(oldDir, "sub/b.txt").exists());
        assertTrue(new File(tmp.getRoot(), "usersdata/ana").exists());
    }
}
