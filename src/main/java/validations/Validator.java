package validations;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import validations.util.ValidationsLogger;

/**
 * Início do programa: executa, na ordem dada, as validações nomeadas na linha
 * de comando sobre os dados descritos no arquivo de propriedades do servidor.
 * 
 * Uso: Validator [-validate] [-verbose] &lt;arquivo de propriedades&gt;
 * &lt;validação&gt; [&lt;validação&gt; ...]
 */
public class Validator {

    private static final String TEMP_DIR_PROPERTY = "Validator.tempDirectory";

    private static final String PROJECT_DIR_PROPERTY = "ProjectService.directory";

    private static final String ALGORITHM_DIR_PROPERTY =
            "AlgorithmService.directory";

    /** Registro, no diretório temporário, das validações já executadas. */
    private static final String HISTORY_FILE_NAME = "validations.history";

    private final Properties properties;

    private final boolean validatingOnly;

    private final boolean verbose;

    private final ValidationsLogger logger;

    /**
     * Cria o validador a partir do arquivo de propriedades do servidor.
     * 
     * @param propertiesFile Arquivo de propriedades
     * @param validatingOnly true para apenas validar, sem alterar os dados
     * @param verbose true para mostrar também as mensagens FINE
     * @throws ValidationException se o arquivo não puder ser lido ou não
     *         definir o diretório temporário
     */
    public Validator(File propertiesFile, boolean validatingOnly,
            boolean verbose) throws ValidationException {
        this.validatingOnly = validatingOnly;
        this.verbose = verbose;
        this.logger = new ValidationsLogger(verbose);
        this.properties = new Properties();
        try {
            InputStream in = new FileInputStream(propertiesFile);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ValidationException("Erro lendo o arquivo de propriedades "
                    + propertiesFile.getAbsolutePath(), e);
        }
        if (getSystemProperty(TEMP_DIR_PROPERTY) == null) {
            throw new ValidationException("Propriedade obrigatória "
                    + TEMP_DIR_PROPERTY + " não definida.");
        }
    }

    /**
     * Executa as validações pelos nomes simples das suas classes no pacote
     * validations. Nenhuma é executada se algum nome for desconhecido.
     * 
     * @param names Nomes das validações, na ordem de execução
     * @return 0 se todas terminaram bem, 1 caso contrário
     */
    public int run(List<String> names) {
        List<AbstractValidation> validations =
                new ArrayList<AbstractValidation>();
        for (String name : names) {
            try {
                Class<?> c = Class.forName(
                        Validator.class.getPackage().getName() + "." + name);
                validations.add((AbstractValidation) c.newInstance());
            } catch (Exception e) {
                logger.severe("Validação desconhecida: " + name);
                return 1;
            }
        }
        return runValidations(validations);
    }

    /**
     * Executa as validações na ordem dada. Na primeira falha, a não ser que
     * apenas valide, desfaz a que falhou e as anteriores, da última para a
     * primeira. Se todas terminarem bem, remove os backups e registra as que
     * só devem ser executadas uma vez.
     * 
     * @param validations Validações
     * @return 0 se todas terminaram bem, 1 caso contrário
     */
    int runValidations(List<AbstractValidation> validations) {
        List<String> history = readHistory();
        List<AbstractValidation> executed = new ArrayList<AbstractValidation>();
        for (AbstractValidation validation : validations) {
            String name = validation.getClass().getSimpleName();
            if (history.contains(name)) {
                logger.info(name + ": já executada anteriormente, ignorada.");
                continue;
            }
            logger.info("Executando " + name);
            executed.add(validation);
            boolean success = validation.run(this);
            validation.reportStatus();
            logger.info(name + ": " + validation.getStatus());
            if (!success) {
                if (!validatingOnly) {
                    rollback(executed);
                }
                return 1;
            }
        }
        for (AbstractValidation validation : executed) {
            validation.removeBackupDir();
            if (validation.runsOnlyOnce()) {
                history.add(validation.getClass().getSimpleName());
            }
        }
        return (validatingOnly || writeHistory(history)) ? 0 : 1;
    }

    /**
     * Desfaz as validações executadas, da última para a primeira.
     * 
     * @param executed Validações executadas
     */
    private void rollback(List<AbstractValidation> executed) {
        for (int i = executed.size() - 1; i >= 0; i--) {
            AbstractValidation validation = executed.get(i);
            validation.rollback();
            AbstractValidation.Status status = validation.getStatus();
            if (status == AbstractValidation.Status.ROLLBACK_OK
                    || status == AbstractValidation.Status.ROLLBACK_FAILED) {
                validation.reportStatus();
                logger.info(validation.getClass().getSimpleName() + ": "
                        + status);
            }
        }
    }

    /**
     * Lê o registro das validações já executadas.
     * 
     * @return Nomes das validações registradas
     */
    private List<String> readHistory() {
        File file = new File(getTempDirPath(), HISTORY_FILE_NAME);
        List<String> history = new ArrayList<String>();
        if (file.exists()) {
            try {
                history.addAll(Files.readAllLines(file.toPath()));
            } catch (IOException e) {
                logger.exception("Erro lendo " + file.getAbsolutePath(), e);
            }
        }
        return history;
    }

    /**
     * Grava o registro das validações já executadas.
     * 
     * @param history Nomes das validações
     * @return true se o registro foi gravado
     */
    private boolean writeHistory(List<String> history) {
        File file = new File(getTempDirPath(), HISTORY_FILE_NAME);
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), history);
            return true;
        } catch (IOException e) {
            logger.exception("Erro gravando " + file.getAbsolutePath(), e);
            return false;
        }
    }

    /**
     * Obtém o logger das validações.
     * 
     * @return Logger
     */
    public ValidationsLogger getLogger() {
        return logger;
    }

    /**
     * Obtém uma propriedade do servidor.
     * 
     * @param name Nome da propriedade
     * @return Valor, ou null se a propriedade não existe
     */
    public String getSystemProperty(String name) {
        return properties.getProperty(name);
    }

    /**
     * Obtém uma propriedade obrigatória do servidor, registrando sua falta.
     * 
     * @param name Nome da propriedade
     * @return Valor, ou null se a propriedade não existe
     */
    public String getMandatorySystemProperty(String name) {
        String value = getSystemProperty(name);
        if (value == null) {
            logger.severe("Propriedade obrigatória " + name + " não definida.");
        }
        return value;
    }

    /**
     * Obtém o diretório base dos projetos.
     * 
     * @return Diretório, ou null se não definido
     */
    public File getProjectDir() {
        return getDirProperty(PROJECT_DIR_PROPERTY);
    }

    /**
     * Obtém o diretório base dos algoritmos.
     * 
     * @return Diretório, ou null se não definido
     */
    public File getAlgorithmDir() {
        return getDirProperty(ALGORITHM_DIR_PROPERTY);
    }

    private File getDirProperty(String name) {
        String path = getSystemProperty(name);
        return path == null ? null : new File(path);
    }

    /**
     * Obtém o diretório temporário, onde ficam os backups.
     * 
     * @return Caminho do diretório
     */
    public String getTempDirPath() {
        return getSystemProperty(TEMP_DIR_PROPERTY);
    }

    /**
     * Indica se o programa apenas valida, sem alterar os dados.
     * 
     * @return true se apenas valida
     */
    public boolean isValidatingOnly() {
        return validatingOnly;
    }

    /**
     * Indica se as mensagens FINE são mostradas.
     * 
     * @return true no modo verboso
     */
    public boolean isVerbose() {
        return verbose;
    }

    /**
     * Lê a linha de comando, executa as validações e termina com 0 se todas
     * terminaram bem, 1 caso contrário.
     * 
     * @param args Linha de comando
     */
    public static void main(String[] args) {
        List<String> list = new ArrayList<String>(Arrays.asList(args));
        boolean validatingOnly = list.remove("-validate");
        boolean verbose = list.remove("-verbose");
        if (list.size() < 2) {
            System.out.println("Uso: java validations.Validator [-validate] "
                    + "[-verbose] <arquivo de propriedades> <validação> "
                    + "[<validação> ...]");
            System.exit(1);
        }
        Validator validator;
        try {
            validator = new Validator(new File(list.get(0)), validatingOnly,
                    verbose);
        } catch (ValidationException e) {
            System.out.println(e.getMessage());
            System.exit(1);
            return;
        }
        System.exit(validator.run(list.subList(1, list.size())));
    }
}
