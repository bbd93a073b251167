/*
 * Tests for TrustedServer2ServerInfoValidation. setUp writes properties naming the persistency
 * directory and both the old and the new repository file names. The tests check that a present old
 * repository is rewritten under the new name and deleted, and that a missing one makes the
 * validation fail.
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

public class TrustedServer2ServerInfoValidationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File persistency;

    private Validator validator;

    @Before
    public void setUp() throws Exception {
        persistency = tmp.newFolder("pers");
        validator = ValidatorTestSupport.validator(tmp.getRoot(), false,
                "Persistency.newDirectory", persistency.getPath(),
                "ServerService.oldServerRepositoryName", "confiaveis.xml",
                "ServerService.serverRepositoryName", "servidores.xml");
    }

    @Test
    public void writesNewRepositoryAndDeletesOld() throws Exception {
        // Only the root element is expected to change. The inner servidor line, its indentation
        // and the trailing newline must come out unchanged.
        File old = write(new File(persistency, "confiaveis.xml"),
                "<servidores_confiaveis>\n  <servidor nome=\"a\"/>\n</servidores_confiaveis>\n");

        assertEquals(0, run(validator, "TrustedServer2ServerInfoValidation"));
        assertEquals("<servidores>\n  <servidor nome=\"a\"/>\n</servidores>\n",
                read(new File(persistency, "servidores.xml")));
        // After a successful run the old repository must no longer exist.
        assertFalse(old.exists());
    }

    @Test
    public void missingOldRepositoryIsAnError() throws Exception {
        // Nothing is written into persistency here, so confiaveis.xml is absent when the
        // validation runs.
        AbstractValidation validation = new TrustedServer2ServerInfoValidation();

        assertEquals(1, run(validator, validation));
        assertEquals(AbstractValidation.Status.VALIDATION_ERROR, validation.getStatus());
    }
}
