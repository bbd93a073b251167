/*
 * Tests for UserMail2EmailsValidation over a users directory of serialized Hashtable files named
 * after each login with a .dat suffix. One test checks that a single mail value becomes a
 * one-element emails array and that an already converted user is left alone. The other checks that
 * a user holding both attributes fails the whole run and restores every file.
 */
package validations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static validations.ValidatorTestSupport.readObject;
import static validations.ValidatorTestSupport.run;
import static validations.ValidatorTestSupport.writeObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserMail2EmailsValidationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File users;

    private Validator validator;

    @Before
    public void setUp() throws Exception {
        users = tmp.newFolder("users");
        validator = ValidatorTestSupport.validator(tmp.getRoot(), false,
                "UsersData.directory", users.getPath());
    }

    /**
     * The login attribute is always set. The remaining arguments are alternating key/value pairs,
     * so an odd count fails at i + 1.
     */
    private File user(String login, Object... keysAndValues) throws Exception {
        Hashtable<String, Object> attributes = new Hashtable<String, Object>();
        attributes.put("login", login);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            attributes.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return writeObject(new File(users, login + ".dat"), attributes);
    }

    @Test
    public void mailBecomesEmails() throws Exception {
        File ana = user("ana", "mail", "a@x");
        // bob already has emails, so his file is expected to stay byte-identical after the run.
        File bob = user("bob", "emails", new String[] { "b@y" });
        byte[] bobBefore = Files.readAllBytes(bob.toPath());

        assertEquals(0, run(validator, "UserMail2EmailsValidation"));
        Hashtable<?, ?> attributes = (Hashtable<?, ?>) readObject(ana);
        // "a@x" becomes { "a@x" } under emails, and the mail key must be gone.
        assertArrayEquals(new String[] { "a@x" }, (String[]) attributes.get("emails"));
        assertFalse(attributes.containsKey("mail"));
        assertArrayEquals(bobBefore, Files.readAllBytes(bob.toPath()));
    }

    @Test
    public void userWithBothAttributesFailsAndIsRolledBack() throws Exception {
        File ana = user("ana", "mail", "a@x");
        // Holding both mail and emails is the failing case.
        File bob = user("bob", "mail", "b@y", "emails", new String[] { "b@y" });
        byte[] anaBefore = Files.readAllBytes(ana.toPath());
        byte[] bobBefore = Files.readAllBytes(bob.toPath());
        AbstractValidation validation = new UserMail2EmailsValidation();

        assertEquals(1, run(validator, validation));
        assertEquals(AbstractValidation.Status.ROLLBACK_OK, validation.getStatus());
        // Byte comparison of both files holds whichever order the users are processed in, so any
        // conversion of ana made before bob fails must be reverted.
        assertArrayEquals(anaBefore, Files.readAllBytes(ana.toPath()));
        assertArrayEquals(bobBefore, Files.readAllBytes(bob.toPath()));
    }
}
