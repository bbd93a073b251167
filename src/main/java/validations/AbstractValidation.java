package validations;

import csbase.util.FileSystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import tecgraf.javautils.core.io.FileUtils;

import validations.util.ValidationsLogger;
import validations.util.ValidatorUtils;

/**
 * Base class for a validation that may also apply a patch. run() drives init, validate, backup,
 * patch and finish in that order, and the resulting Status decides whether rollback() is allowed.
 */
public abstract class AbstractValidation {

    /**
     * isSuccess is what run() returns. isReversibleOperation is set only for the two states
     * reached after applyPatch() was attempted, so only these allow rollback().
     */
    public static enum Status {

        INIT_FAILED(false, false),

        VALIDATION_OK(true, false),
        PATCH_OK(true, true),
        VALIDATION_FAILED(false, false),
        PATCH_FAILED(false, true),

        BACKUP_FAILED(false, false),
        BACKUP_EXISTS(false, false),
        ROLLBACK_OK(false, false),
        ROLLBACK_FAILED(false, false),

        VALIDATION_ERROR(false, false);

        private final boolean isSuccess;

        private final boolean isReversibleOperation;

        Status(boolean isSuccess, boolean isReversibleOp) {
            this.isSuccess = isSuccess;
            this.isReversibleOperation = isReversibleOp;
        }
    }

    protected static final String RESOURCE_DIR_NAME =
            "/validations/resources";

    protected ValidationsLogger logger;

    private Status status;

    private Validator runValidator;

    /**
     * Iniciar variaveis de funcionamento e validar dependencias
     * 
     * @return true se iniciou corretamente, false caso contrario
     */
    protected abstract boolean init();

    /**
     * Mensagem inicial sobre a atualização
     * 
     * @return Mensagem, ou null para não emitir mensagem no início da execução.
     */
    protected abstract String getStartMessage();

    /**
     * Indica se o patch só deve ser executado uma vez.
     * 
     * @return true se o patch só deve ser executado uma vez.
     */
    protected abstract boolean runsOnlyOnce();

    /**
     * Obter mensagem a ser logada quando ocorrer erro de validação
     * 
     * @param status Status a ser passado para a superclasse centralizar
     *        mensagens de erro
     * 
     * @param lout Saída contendo mensagens de erro a serem mostradas. Note que
     *        cada ítem da lista representa uma linha de texto a ser emitida no
     *        log de mensagens de erro
     */
    protected abstract void getSpecificFailureMessage(Status status,
            List<String> lout);

    /**
     * Recuperar mensagem a ser mostrada para o usuário em caso de sucesso
     * 
     * @param status Estado da validação/atualização
     * 
     * @return Mensagem a ser mostrada para o usuário
     */
    protected abstract String getSuccessMessage(Status status);

    /**
     * Validar requisitos para atualização
     * 
     * @return true se a validação OK
     */
    protected abstract boolean validate() throws ValidationException;

    /**
     * Se necessário, fazer backup dos dados que serão atualizados
     * 
     * @return true se o backup foi realizado com sucesso
     */
    protected abstract boolean backupData();

    /**
     * Recuperar backup dos dados que foram atualizados
     * 
     * @return true se o rollback foi realizado com sucesso
     */
    protected abstract boolean restoreBackup();

    /**
     * Metodo que realiza a atualização propriamente dita
     * 
     * @return true se a atualização foi realizada com sucesso
     */
    protected abstract boolean applyPatch();

    /**
     * Realizar operações finais
     */
    protected abstract void finish();

    /**
     * Recuperar estado da validação/atualização
     * 
     * @return Estado atual da validação/atualização
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Recuperar mensagem de erro detalhada
     * 
     * @return Mensagem conforme o estado do status
     * 
     */
    private List<String> getFailureMessage() {

        // INIT_FAILED, VALIDATION_FAILED and PATCH_FAILED have no shared text here and fall to the
        // subclass message through the default branch.
        List<String> errors = new ArrayList<String>();
        switch (status) {
            case BACKUP_FAILED:
                errors.add("*** ATUALIZAÇÃO FALHOU");
                errors.add("    Backup dos dados falhou");
                break;
            case BACKUP_EXISTS:
                errors.add("*** ATUALIZAÇÃO FALHOU");
                errors.add("    Não é possível sobrescrever backup de atualização "
                        + "anterior");
                errors.add("    Diretório: " + this.backupDirPath);
                break;
            case ROLLBACK_OK:
                errors.add("*** ATUALIZAÇÃO FALHOU");
                errors.add("    Os dados foram restaurados com sucesso");
                break;
            case ROLLBACK_FAILED:
                errors.add("*** ATUALIZAÇÃO FALHOU");
                errors.add("    Erro restaurando backup dos dados");
                break;
            case VALIDATION_ERROR:
                errors.add("*** ERRO VALIDANDO O SISTEMA");
                errors.add("    Os dados não foram alterados");
                break;
            default:
                this.getSpecificFailureMessage(this.status, errors);
        }

        return errors;

    }

    private String backupDirPath;

    /**
     * Stores the invoker and logger before init(), so subclasses may read properties and log from
     * init() onward. Every getter that delegates to runValidator needs run() to have been called
     * first.
     */
    public final boolean run(Validator invoker) {

        // Preparar
        this.runValidator = invoker;
        this.logger = invoker.getLogger();

        // One backup directory per validation class, e.g. temp dir "/tmp/v" gives
        // "/tmp/v/PersistencyMoveValidation".
        this.backupDirPath =
                this.getTempDirPath() + File.separatorChar
                        + this.getClass().getSimpleName();

        boolean okToProceed = this.init();
        if (!okToProceed) {
            this.status = Status.INIT_FAILED;
            return false;
        }

        this.logger.sectionSeparator(Level.FINE);
        String startMessage = this.getStartMessage();
        if (startMessage != null) {
            this.logger.fine(startMessage);
        }

        // Validar o ambiente
        boolean validationOK = false;
        try {
            validationOK = this.validate();
        } catch (Exception e) {
            this.logger.exception(e);
            // Skips backup and patch entirely. finish() still runs.
            this.status = Status.VALIDATION_ERROR;
        }

        if (this.status != Status.VALIDATION_ERROR) {
            if (validationOK) {
                this.status = Status.VALIDATION_OK;

            } else {

                // Realizar backup
                if (!this.isValidatingOnly()) {

                    boolean success = false;

                    try {
                        if (!this.prepareBackupDir()) {
                            // Returns before finish(). prepareBackupDir() has already set
                            // BACKUP_EXISTS or BACKUP_FAILED.
                            return false;
                        }

                        this.logger.fine("Backups armazenados em: "
                                + this.backupDirPath);
                        success = this.backupData();
                    } catch (Exception e) {
                        // An exception from prepareBackupDir() or backupData() is counted as a
                        // backup failure, and the patch is not attempted.
                        success = false;
                    }

                    if (success) {
                        try {
                            if (this.applyPatch()) {
                                this.status = Status.PATCH_OK;
                            } else {
                                this.status = Status.PATCH_FAILED;
                            }
                        } catch (Exception e) {
                            this.status = Status.PATCH_FAILED;
                        }
                    } else {
                        this.status = Status.BACKUP_FAILED;
                    }

                } else {
                    this.status = Status.VALIDATION_FAILED;
                }
            }
        }

        this.finish();

        return this.status.isSuccess;
    }

    /**
     * Requires a completed run(), since status is read without a null check.
     */
    void reportStatus() {

        if (!this.status.isSuccess) {
            this.logger.separator(Level.SEVERE);

            List<String> errors = this.getFailureMessage();
            for (String err : errors) {
                this.logger.severe(err);
            }

        } else {
            this.logger.separator(Level.FINE);
            String message = this.getSuccessMessage(this.status);
            this.logger.fine(message);
        }
    }

    /**
     * A leftover backup directory from an earlier run is never overwritten. It blocks the patch
     * until it is removed.
     */
    private boolean prepareBackupDir() {
        if (FileSystemUtils.dirExists(this.backupDirPath)) {
            this.status = Status.BACKUP_EXISTS;
            return false;
        }

        if (!ValidatorUtils.mkDir(this.backupDirPath)) {
            this.status = Status.BACKUP_FAILED;
            return false;
        }

        return true;
    }

    /**
     * Only after a patch attempt is restoreBackup() called. Every other status is logged and
     * yields false.
     */
    public final boolean rollback() {
        if (!this.status.isReversibleOperation) {
            String fmt = "%s : status = %s";
            String className = this.getClass().getSimpleName();
            String msg = String.format(fmt, className, this.status.toString());
            this.logger.fine(msg);
            return false;
        }

        boolean restored = this.restoreBackup();
        this.status = restored ? Status.ROLLBACK_OK : Status.ROLLBACK_FAILED;
        return restored;
    }

    /**
     * Recuperar propriedade
     * 
     * @param propName Nome da propriedade
     * @return Valor da propriedade, ou null se a propriedade não existe
     */
    protected final String getSystemProperty(String propName) {
        return this.runValidator.getSystemProperty(propName);
    }

    protected final String getMandatorySystemProperty(String propName) {
        return this.runValidator.getMandatorySystemProperty(propName);
    }

    public File getProjectDir() {
        return this.runValidator.getProjectDir();
    }

    public File getAlgorithmDir() {
        return this.runValidator.getAlgorithmDir();
    }

    protected final String getTempDirPath() {
        return this.runValidator.getTempDirPath();
    }

    protected final String getBackupDirPath() {
        return this.backupDirPath;
    }

    protected final boolean isValidatingOnly() {
        return this.runValidator.isValidatingOnly();
    }

    protected final boolean isVerbose() {
        return this.runValidator.isVerbose();
    }

    public boolean removeBackupDir() {

        // No backup directory was created in these cases, so there is nothing to delete.
        if (this.isValidatingOnly() || (this.status == Status.VALIDATION_OK)) {
            return true;
        }

        return FileUtils.delete(new File(this.backupDirPath));
    }

}
