package validations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

/**
 * Apoio aos testes: grava o arquivo de propriedades, cria o Validator e lê e
 * grava os arquivos de dados.
 */
final class ValidatorTestSupport {

    private ValidatorTestSupport() {
    }

    /**
     * Grava o arquivo de propriedades em dir, com o diretório temporário
     * dir/tmp, e cria o Validator sobre ele.
     */
    static Validator validator(File dir, boolean validatingOnly,
            String... keysAndValues) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("Validator.tempDirectory",
                new File(dir, "tmp").getPath());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        File file = new File(dir, "server.properties");
        OutputStream out = new FileOutputStream(file);
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
        return new Validator(file, validatingOnly, false);
    }

    /** Executa as validações nomeadas, como a linha de comando. */
    static int run(Validator validator, String... names) {
        return validator.run(Arrays.asList(names));
    }

    /** Executa as validações dadas, para que o teste leia seus estados. */
    static int run(Validator validator, AbstractValidation... validations) {
        return validator.runValidations(Arrays.asList(validations));
    }

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8);
    }

    static File writeObject(File file, Object object) throws Exception {
        file.getParentFile().mkdirs();
        ObjectOutputStream out =
                new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(object);
        } finally {
            out.close();
        }
        return file;
    }

    static Object readObject(File file) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
